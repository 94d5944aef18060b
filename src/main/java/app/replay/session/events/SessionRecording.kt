/*
 * Holds one recorded session: lists of timestamped events plus screen, video and encoding
 * metadata, and converts the whole record to and from JSON. The constructor that takes videoStart
 * rewrites the events in place. It makes times relative and scales touch, selector and keyboard
 * coordinates through a ScreenRatios built from the recorded and current screen sizes. The
 * constructor without videoStart stores everything unchanged, and fromJson uses it, so parsed data
 * is not shifted again. The event lists are kept as the given references, so normalization also
 * changes the caller's event objects.
 */
package app.replay.session.events

import app.analytics.event.Event
import app.capture.orientation.Orientation
import app.network.intercept.InterceptedRequest
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.drawable.JsonArrayConverter
import app.drawable.JsonArrayConverter.toList
import app.image.display.LogFormatter
import app.image.display.Logger
import app.image.display.ScreenUtils
import org.json.JSONObject

/**
 * The no-argument primary constructor leaves every lateinit list unset; reading one before a
 * secondary constructor or caller assigns it throws UninitializedPropertyAccessException.
 */
class SessionRecording() : JsonSerializable {

    lateinit var multiTouches: List<MultiTouchEvent>
    lateinit var selectorEvents: List<ElementSelector>
    lateinit var activeViews: List<ActiveView>
    lateinit var orientationEvents: List<OrientationEvent>
    lateinit var keyboardEvents: List<KeyboardEvent>
    lateinit var interceptedRequests: List<InterceptedRequest>
    lateinit var connectionEvents: List<ConnectionEvent>
    lateinit var renderingModeEvents: List<RenderingModeEvent>
    lateinit var eventTrackingModeEvents: List<EventTrackingModeEvent>
    lateinit var customEvents: List<Event>
    /**
     * Raw session start on the same clock as the raw event times; normalize subtracts it from the
     * non-touch event lists but never changes this field, and toJson writes it as session_start.
     */
    var startTimestamp: Long = 0
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    /**
     * Recorded screen width and height; ScreenRatios divides the current screen size by these to
     * get the coordinate scale factors.
     */
    var screenX: Double = 0.0
    var screenY: Double = 0.0
    var bitrate: Long = 0
    var framerate: Int = 0
    var duration: Long = 0

    /**
     * Used for fresh data: after every field is set it calls normalize, which mutates the passed
     * event objects, so building two recordings from the same objects would shift and scale them
     * twice.
     */
    constructor(
        multiTouches: List<MultiTouchEvent>,
        selectorEvents: List<ElementSelector>,
        activeViews: List<ActiveView>,
        orientationEvents: List<OrientationEvent>,
        keyboardEvents: List<KeyboardEvent>,
        interceptedRequests: List<InterceptedRequest>,
        connectionEvents: List<ConnectionEvent>,
        renderingModeEvents: List<RenderingModeEvent>,
        eventTrackingModeEvents: List<EventTrackingModeEvent>,
        customEvents: List<Event>,
        startTimestamp: Long,
        duration: Long,
        videoStart: Long,
        screenX: Double,
        screenY: Double,
        videoWidth: Int,
        videoHeight: Int,
        bitrate: Long,
        framerate: Int
    ) : this() {
        this.multiTouches = multiTouches
        this.selectorEvents = selectorEvents
        this.activeViews = activeViews
        this.orientationEvents = orientationEvents
        this.keyboardEvents = keyboardEvents
        this.interceptedRequests = interceptedRequests
        this.connectionEvents = connectionEvents
        this.renderingModeEvents = renderingModeEvents
        this.eventTrackingModeEvents = eventTrackingModeEvents
        this.startTimestamp = startTimestamp
        this.duration = duration
        this.customEvents = customEvents

        this.screenX = screenX
        this.screenY = screenY

        this.videoWidth = videoWidth
        this.videoHeight = videoHeight

        this.bitrate = bitrate
        this.framerate = framerate

        // Must run last, because normalize reads screenX, screenY, startTimestamp and all the
        // lists assigned above.
        normalize(videoStart)
    }

    /**
     * Stores values exactly as given with no normalization, so parsing what toJson wrote gives
     * back the same times and coordinates.
     */
    constructor(
        multiTouches: List<MultiTouchEvent>,
        selectorEvents: List<ElementSelector>,
        activeViews: List<ActiveView>,
        orientationEvents: List<OrientationEvent>,
        keyboardEvents: List<KeyboardEvent>,
        interceptedRequests: List<InterceptedRequest>,
        connectionEvents: List<ConnectionEvent>,
        renderingModeEvents: List<RenderingModeEvent>,
        eventTrackingModeEvents: List<EventTrackingModeEvent>,
        customEvents: List<Event>,
        startTimestamp: Long,
        duration: Long,
        screenX: Double,
        screenY: Double,
        videoWidth: Int,
        videoHeight: Int,
        bitrate: Long,
        framerate: Int
    ) : this() {
        this.multiTouches = multiTouches
        this.selectorEvents = selectorEvents
        this.activeViews = activeViews
        this.orientationEvents = orientationEvents
        this.keyboardEvents = keyboardEvents
        this.interceptedRequests = interceptedRequests
        this.connectionEvents = connectionEvents
        this.renderingModeEvents = renderingModeEvents
        this.eventTrackingModeEvents = eventTrackingModeEvents
        this.startTimestamp = startTimestamp
        this.duration = duration
        this.customEvents = customEvents

        this.screenX = screenX
        this.screenY = screenY

        this.videoWidth = videoWidth
        this.videoHeight = videoHeight

        this.bitrate = bitrate
        this.framerate = framerate
    }

    // Makes event times relative to the session or video start and scales
    // recorded screen coordinates to the video size.
    private fun normalize(videoStart: Long) {
        // With no orientation code available, the ratios are built as if the session started in
        // portrait.
        val initialOrientation: Int = ScreenUtils.orientationCode ?: Orientation.PORTRAIT
        // The ratios use the current screen size as the video size, not the videoWidth and
        // videoHeight fields.
        val ratio = ScreenRatios(
            initialOrientation,
            this.screenX,
            this.screenY,
            ScreenUtils.screenWidth.toInt(),
            ScreenUtils.screenHeight.toInt())

        // Active view times become relative to the session start, while selector, touch and
        // keyboard times below become relative to videoStart.
        for (viewEvent in activeViews) {
            viewEvent.time -= this.startTimestamp
        }

        // These three calls come before the orientation loop below, because orientationAtTime
        // compares each raw event time with raw orientation times; shifting orientation events
        // first would compare two different clocks.
        normalizeSelectors(videoStart, ratio)
        normalizeMultitouch(videoStart, ratio)
        normalizeKeyboardEvent(videoStart, ratio)

        // Requests, connection, rendering mode and event tracking mode events are shifted by
        // startTimestamp; custom events keep their times as given.
        for (request in interceptedRequests) {
            request.time -= this.startTimestamp
        }

        for (connectionEvent in connectionEvents) {
            connectionEvent.time -= this.startTimestamp
        }

        for (renderingModeEvent in renderingModeEvents) {
            renderingModeEvent.time -= this.startTimestamp
        }

        for (eventTrackingModeEvent in eventTrackingModeEvents) {
            eventTrackingModeEvent.time -= this.startTimestamp
        }

        for (orientationEvent in orientationEvents) {
            orientationEvent.time -= this.startTimestamp
        }
    }

    private fun normalizeSelectors(videoStart: Long, screenRatio: ScreenRatios) {
        for (selector in selectorEvents) {
            // The orientation is looked up with the raw time, before the shift on the next line.
            val orientation: Int = orientationAtTime(selector.time)
            selector.time -= videoStart
            // The orientation picks which ratio pair applies, so a frame recorded after a rotation
            // uses the swapped landscape factors.
            normalizeViewFrame("NormalizeSelector", screenRatio.getRatioX(orientation), screenRatio.getRatioY(orientation), selector.viewFrame)
        }
    }

    private fun normalizeMultitouch(videoStart: Long, screenRatio: ScreenRatios) {
        for (multiTouchEvent in multiTouches) {
            val orientation = orientationAtTime(multiTouchEvent.time)
            multiTouchEvent.time -= videoStart
            for (touch in multiTouchEvent.touches) {
                normalizeTouch("NormalizeTouch", screenRatio.getRatioX(orientation), screenRatio.getRatioY(orientation), touch)
            }
        }
    }

    private fun normalizeKeyboardEvent(videoStart: Long, screenRatio: ScreenRatios) {
        for (event in keyboardEvents) {
            val orientation = orientationAtTime(event.time)
            event.time -= videoStart
            normalizeViewFrame("NormalizeKeyboardEvent", screenRatio.getRatioX(orientation), screenRatio
                .getRatioY(orientation), event.viewFrame)
        }
    }

    /**
     * Scales width and x by ratioX and height and y by ratioY, in place; toInt truncates toward
     * zero, e.g. x = 101 with ratio 0.5 gives 50.5 and then 50.
     */
    private fun normalizeViewFrame(logTag: String, ratioX: Double, ratioY: Double, viewFrame: ViewFrame) {
        Logger.log(-1, logTag, "Before: ${LogFormatter.formatValue(viewFrame)}")

        viewFrame.width = (viewFrame.width.toFloat() * ratioX).toInt()
        viewFrame.height = (viewFrame.height.toFloat() * ratioY).toInt()
        viewFrame.x = (viewFrame.x.toFloat() * ratioX).toInt()
        viewFrame.y = (viewFrame.y.toFloat() * ratioY).toInt()

        Logger.log(-1, logTag, "After: ${LogFormatter.formatValue(viewFrame)}")
    }

    /**
     * Same scaling as normalizeViewFrame for a single touch point; only x and y change.
     */
    private fun normalizeTouch(logTag: String, ratioX: Double, ratioY: Double, pointerTouch: PointerTouch) {
        Logger.log(-1, logTag, "Before: ${LogFormatter.formatValue(pointerTouch)}")

        pointerTouch.x = (pointerTouch.x.toFloat() * ratioX).toInt()
        pointerTouch.y = (pointerTouch.y.toFloat() * ratioY).toInt()

        Logger.log(-1, logTag, "After: ${LogFormatter.formatValue(pointerTouch)}")
    }

    // Orientation of the last orientation event at or before the given time.
    private fun orientationAtTime(t: Long): Int {
        // Assumes orientationEvents are in ascending time order: with events at 100 and 300 and t
        // = 200, the event at 100 sets result, and the event at 300 returns it.
        var result: Int? = null
        for (orientationEvent in orientationEvents) {
            if (orientationEvent.time <= t) {
                // The simple orientation is used directly as an index into the ScreenRatios
                // arrays, so it has to be 0 or 1.
                result = Orientation.toSimpleOrientation(orientationEvent.orientation)
            } else {
                // Stops at the first later event; a time before every orientation event falls back
                // to PORTRAIT.
                return result ?: Orientation.PORTRAIT
            }
        }
        // Reached when every event is at or before t, or the list is empty, which gives PORTRAIT.
        return result ?: Orientation.PORTRAIT
    }

    /**
     * Each key written here must match the key fromJson reads, or a round trip fails.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()

        json.put("multi_touches", JsonArrayConverter.toJsonArray(multiTouches))
        json.put("selector_events", JsonArrayConverter.toJsonArray(selectorEvents))
        // Active views are stored under vc_appear_events, and fromJson reads them back from that
        // key.
        json.put("vc_appear_events", JsonArrayConverter.toJsonArray(activeViews))
        json.put("orientation_events", JsonArrayConverter.toJsonArray(orientationEvents))
        json.put("keyboard_events", JsonArrayConverter.toJsonArray(keyboardEvents))
        json.put("requests", JsonArrayConverter.toJsonArray(interceptedRequests))
        json.put("connection_events", JsonArrayConverter.toJsonArray(connectionEvents))
        json.put("rendering_mode_events", JsonArrayConverter.toJsonArray(renderingModeEvents))
        json.put("event_tracking_mode_events", JsonArrayConverter.toJsonArray(eventTrackingModeEvents))
        json.put("custom_events", JsonArrayConverter.toJsonArray(customEvents))
        json.put("session_start", startTimestamp)
        json.put("session_duration", duration)
        json.put("screenX", screenX)
        json.put("screenY", screenY)
        json.put("videoWidth", videoWidth)
        json.put("videoHeight", videoHeight)
        json.put("bitrate", bitrate)
        json.put("framerate", framerate)

        return json
    }

    companion object : JsonParser<SessionRecording> {
        /**
         * org.json getJSONArray, getLong, getDouble and getInt throw JSONException when a key is
         * missing or has the wrong type, so a record lacking any of these fields cannot be parsed.
         */
        override fun fromJson(json: JSONObject): SessionRecording {
            val multiTouchesJSON = json.getJSONArray("multi_touches")
            val selectorsJSON = json.getJSONArray("selector_events")
            val activeViewsJSON = json.getJSONArray("vc_appear_events")
            val orientationJSON = json.getJSONArray("orientation_events")
            val keyboardEventsJSON = json.getJSONArray("keyboard_events")
            val interceptedRequestsJSON = json.getJSONArray("requests")
            val customEventsJSON = json.getJSONArray("custom_events")
            val connectionEventsJSON = json.getJSONArray("connection_events")
            val renderingModeEventsJSON = json.getJSONArray("rendering_mode_events")
            val eventTrackingModeEventsJSON = json.getJSONArray("event_tracking_mode_events")

            // toList turns each JSON array into JSONObjects for the element types' own fromJson;
            // the lambda parameter json shadows the outer object.
            val multiTouchesList = multiTouchesJSON.toList().map { json: JSONObject -> MultiTouchEvent.fromJson(json) }
            val selectorsList = selectorsJSON.toList().map { json: JSONObject -> ElementSelector.fromJson(json) }
            val activeViewsList = activeViewsJSON.toList().map { json: JSONObject -> ActiveView.fromJson(json) }
            val orientationsList = orientationJSON.toList().map { json: JSONObject -> OrientationEvent.fromJson(json) }
            val keyboardList = keyboardEventsJSON.toList().map { json: JSONObject -> KeyboardEvent.fromJson(json) }
            val interceptedRequestsList = interceptedRequestsJSON.toList().map { json: JSONObject -> InterceptedRequest.fromJson(json) }
            val connectionEventsList = connectionEventsJSON.toList().map { json: JSONObject -> ConnectionEvent.fromJson(json) }
            val renderingModeEventsList = renderingModeEventsJSON.toList().map { json: JSONObject -> RenderingModeEvent.fromJson(json) }
            val eventTrackingModeEventsList = eventTrackingModeEventsJSON.toList().map { json: JSONObject -> EventTrackingModeEvent.fromJson(json) }
            val customEventsList = customEventsJSON.toList().map { json: JSONObject -> Event.fromJson(json) }
            val sessionStart = json.getLong("session_start")
            val duration = json.getLong("session_duration")
            val screenX = json.getDouble("screenX")
            val screenY = json.getDouble("screenY")
            val videoWidth = json.getInt("videoWidth")
            val videoHeight = json.getInt("videoHeight")
            val bitrate = json.getLong("bitrate")
            val framerate = json.getInt("framerate")

            // Uses the constructor without videoStart, so the parsed times and coordinates are
            // kept as stored.
            return SessionRecording(
                multiTouchesList,
                selectorsList,
                activeViewsList,
                orientationsList,
                keyboardList,
                interceptedRequestsList,
                connectionEventsList,
                renderingModeEventsList,
                eventTrackingModeEventsList,
                customEventsList,
                sessionStart,
                duration,
                screenX,
                screenY,
                videoWidth,
                videoHeight,
                bitrate,
                framerate
            )
        }
    }

    // Scale factors from recorded screen coordinates to video coordinates,
    // indexed by simple orientation (0 or 1).
    inner class ScreenRatios(
        initialOrientation: Int,
        screenW: Double,
        screenH: Double,
        videoW: Int,
        videoH: Int
    ) {
        /**
         * Slot 0 holds the portrait factors and slot 1 the landscape factors, matching the
         * parameter order of setRatios.
         */
        private val ratioX: DoubleArray = DoubleArray(2)
        private val ratioY: DoubleArray = DoubleArray(2)

        init {
            // Portrait with a taller recorded screen pairs width with width: screen 1080x1920 and
            // video 540x960 give x = 540/1080 = 0.5 and y = 960/1920 = 0.5.
            if (initialOrientation == Orientation.PORTRAIT && screenW < screenH) {
                val initialXRatio: Double = (videoW.toFloat() / screenW)
                val initialYRatio: Double = (videoH.toFloat() / screenH)
                setRatios(initialXRatio, initialYRatio, initialYRatio, initialXRatio)
            } else if (initialOrientation == Orientation.LANDSCAPE_90) {
                val initialXRatio: Double = (videoH.toFloat() / screenW)
                val initialYRatio: Double = (videoW.toFloat() / screenH)
                setRatios(initialXRatio, initialYRatio, initialYRatio, initialXRatio)
            } else {
                val initialXRatio: Double = (videoH.toFloat() / screenW)
                val initialYRatio: Double = (videoW.toFloat() / screenH)
                setRatios(initialXRatio, initialYRatio, initialYRatio, initialXRatio)
            }
        }

        /**
         * Every caller passes the portrait pair swapped into the landscape slots, so a rotation
         * exchanges the x and y factors.
         */
        private fun setRatios(
            portraitRatioX: Double,
            portraitRatioY: Double,
            landscapeRatioX: Double,
            landscapeRatioY: Double
        ) {
            ratioX[0] = portraitRatioX
            ratioY[0] = portraitRatioY
            ratioX[1] = landscapeRatioX
            ratioY[1] = landscapeRatioY
        }

        /**
         * Any orientation other than 0 or 1 throws ArrayIndexOutOfBoundsException here.
         */
        fun getRatioX(orientation: Int) = ratioX[orientation]
        fun getRatioY(orientation: Int) = ratioY[orientation]
    }
}
