/*
 * Buffers analytics events in memory, writes them into per-session folders on disk and hands
 * batches to the session uploader. Each public track method checks isTrackingAllowed and merges
 * the event's own properties with the stored user and session properties before calling
 * enqueueEvent. The first enqueue starts a repeating 20-second flush, and going past 100 queued
 * events flushes at once. flushCachedEvents and flush drain the list under the object lock and
 * write a main copy, plus a backup copy while recording is enabled; flush then uploads the backup
 * folders. User and session properties are loaded lazily from SdkPreferences and combined into a
 * cached merged object, which is cleared whenever either set is saved.
 */
package analytics.event.tracking

import app.core.services.ServiceLocator
import app.network.intercept.InterceptedRequest
import api.request.EventsRequest
import app.analytics.event.AnrEvent
import app.analytics.event.CustomEvent
import app.analytics.event.ErrorEvent
import app.analytics.event.Event
import app.analytics.event.RequestEvent
import app.analytics.event.ScreenEvent
import app.analytics.event.SelectorEvent
import app.image.display.ErrorLogger
import app.image.display.FileStorage
import app.image.display.JsonListConverter
import app.image.display.Logger
import app.image.display.RandomIdGenerator
import app.image.display.SdkPreferences
import app.replay.session.events.ElementSelector
import android.os.Bundle
import app.core.ViewState
import app.core.ViewType
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class EventTracker {
    /**
     * Pending events. The list is replaced, not cleared, by drainEvents and clearSessionEvents,
     * and every add or swap happens under synchronized(this).
     */
    private var events = ArrayList<Event>()

    /**
     * Both lazy properties are resolved from ServiceLocator on first use, so the locator must be
     * ready before the first track or flush call.
     */
    private val sessionUploader by lazy {
        ServiceLocator.getSessionUploader()
    }
    private val sessionHandler by lazy {
        ServiceLocator.getRecordingController()
    }

    /**
     * startTime is set when the object is built, inside startTimedEvent. The duration is computed
     * at stop or cancel as wall-clock difference: started at 1000 ms and stopped at 3500 ms gives
     * 2500.
     */
    class TimedEvent(val eventName: String, val properties: JSONObject?) {
        val startTime = System.currentTimeMillis()
    }

    /**
     * Stays null until the first enqueue and goes back to null after stopFlushExecutor, so the
     * next enqueue builds a fresh executor.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null

    /**
     * Cache of user plus session properties. saveUserProperties, saveSessionProperties and
     * resetProperties set it to null so it is rebuilt on next use.
     */
    private var mergedProperties: JSONObject? = null
    private var userProperties: JSONObject? = null
    private var sessionProperties: JSONObject? = null

    /**
     * Open timed events keyed by the id returned from startTimedEvent. Entries leave only through
     * stop or cancel.
     */
    private val timedEvents = HashMap<String, TimedEvent>()

    /**
     * Set by flush(true) and cleared only by clearSessionFinished. While it is true and a session
     * exists, every track call is dropped.
     */
    private var sessionFinished = false

    companion object {
        private val TAG = EventTracker::class.java.simpleName

        /**
         * 20 seconds, or 20000 ms. It serves as both the initial delay and the period of the
         * repeating flush.
         */
        private val FLUSH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20)
    }

    /**
     * Adds the view-type JSON from ScreenEvent to the cached merged properties for screen events.
     */
    private fun buildViewEventProperties(@ViewType viewType: String): JSONObject? {
        val viewTypeJson = ScreenEvent.generateViewTypeJson(viewType)
        return JsonListConverter.merge(listOf(viewTypeJson, getMergedProperties()), false)
    }

    /**
     * Runs on an executor thread every 20 seconds, and on the caller's thread from enqueueEvent
     * when the queue passes 100 events.
     */
    private fun flushCachedEvents() {
        // Without a session the events stay pending until a later flush.
        if (events.isEmpty() || !sessionHandler.hasSession()) return

        val eventsToCache = drainEvents()
        // The backup copy is written before the main session file, and only while isRecordingEnabled() is
        // true; both copies hold the same drained batch.
        if (sessionHandler.isRecordingEnabled()) {
            // The session name from this lookup becomes the key for createSessionBackupFile, which
            // looks the session up again by that name to build the folder path.
            val sessionName = sessionHandler.getMemoryCachedSession(
                    ""
            ).sessionName
            createSessionBackupFile(eventsToCache, sessionName)
        }

        val sessionName = sessionHandler.getMemoryCachedSession(
                ""
        ).sessionName
        val cachedEventsFolder = createSessionFile(eventsToCache, sessionName)
        // The upload sends the main folder and the drained batch, with the current record counter
        // as a string. The files are already on disk, so a skipped upload leaves the batch there
        // for flush.
        if (sessionHandler.hasCurrentInitResponse() && sessionHandler.isAnalyticsEnabled()) {
            sessionUploader.uploadEventsBatch(
                    cachedEventsFolder,
                    null,
                    EventsRequest(eventsToCache),
                    false,
                    sessionHandler.getRecordCounter().toString()
            )
        }
    }

    /**
     * Same main-plus-backup write as flushCachedEvents, but with the caller's key and no upload.
     * An empty batch writes nothing.
     */
    private fun persistEvents(eventsToCache: ArrayList<Event>, key: String) {
        if (eventsToCache.isNotEmpty()) {
            if (sessionHandler.isRecordingEnabled()) {
                createSessionBackupFile(eventsToCache, key)
            }
            createSessionFile(eventsToCache, key)
        }
    }

    /**
     * Only the call made while flushExecutor is null schedules its runnable; later calls drop
     * theirs. Each run goes through flushCachedEvents.
     */
    private fun scheduleFlush(trackerRunnable: Runnable) {
        if (flushExecutor == null) {
            flushExecutor = ScheduledThreadPoolExecutor(2).apply {
                scheduleAtFixedRate(trackerRunnable, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS,
                        TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * shutdown() stops further periodic runs but lets a flush that is already running finish.
     */
    private fun stopFlushExecutor() {
        flushExecutor?.shutdown()
        flushExecutor = null
    }

    private fun createFlushTask(): Runnable {
        return Runnable {
            flushCachedEvents()
        }
    }

    /**
     * The folder is named from the session name and record counter of the cached session for key,
     * so counter 3 gives a "3" path segment. The folder is returned so callers can upload it.
     */
    private fun createSessionFile(events: ArrayList<Event>, key: String): File {
        val sessionName = sessionHandler.getMemoryCachedSession(
                key).sessionName
        val recordOrder = sessionHandler.getMemoryCachedSession(
                key).recordCounter
        val sessionFolder = FileStorage.getAnalyticsDir(true, true, sessionName, recordOrder.toString())
        FileStorage.writeEvents(sessionFolder, events)
        return sessionFolder
    }

    /**
     * Mirrors createSessionFile but writes under the backup analytics folder, which flush later
     * scans per record order.
     */
    private fun createSessionBackupFile(events: ArrayList<Event>, key: String): File {
        val sessionName = sessionHandler.getMemoryCachedSession(key)
                .sessionName
        val recordOrder = sessionHandler.getMemoryCachedSession(key)
                .recordCounter
        val sessionBackupFolder = FileStorage.getBackupAnalyticsFolder(true, true, sessionName, recordOrder.toString())
        FileStorage.writeEvents(sessionBackupFolder, events)
        return sessionBackupFolder
    }

    /**
     * Clears the merged cache so the next getMergedProperties rebuilds it from the updated user
     * properties.
     */
    private fun saveUserProperties() {
        mergedProperties = null
        SdkPreferences.setAnalyticsGlobalProps(userProperties.toString())
    }

    private fun saveSessionProperties() {
        mergedProperties = null
        SdkPreferences.setAnalyticsGlobalImmutableProps(sessionProperties.toString())
    }

    /**
     * Loads from preferences only while the field is null. If nothing is stored or parsing throws,
     * the result stays null and the load is tried again on the next call; parse failures are
     * logged.
     */
    private fun getUserProperties(): JSONObject? {
        if (userProperties == null) {
            try {
                SdkPreferences.getAnalyticsGlobalProps()?.let {
                    userProperties = JSONObject(it)
                }
            } catch (t: Exception) {
                ErrorLogger.logException(-1,
                        TAG, t
                )
            }
        }
        return userProperties
    }

    /**
     * Works like getUserProperties, but for the immutable, session-level properties.
     */
    private fun getSessionProperties(): JSONObject? {
        if (sessionProperties == null) {
            try {
                SdkPreferences.getAnalyticsGlobalImmutableProps()?.let {
                    sessionProperties = JSONObject(it)
                }
            } catch (t: Exception) {
                ErrorLogger.logException(-1,
                        TAG, t
                )
            }
        }
        return sessionProperties
    }

    /**
     * Built once from the user properties followed by the session properties, then reused until a
     * save or reset clears it.
     */
    private fun getMergedProperties(): JSONObject? {
        if (mergedProperties == null) {
            mergedProperties = JsonListConverter.merge(listOf(getUserProperties(), getSessionProperties()), false)
        }
        return mergedProperties
    }

    // Hands over the pending events and starts a fresh list.
    private fun drainEvents(): ArrayList<Event> {
        synchronized(this) {
            // The copy is taken and the field replaced under the lock that every add takes too, so
            // callers get every event queued before the swap and the next add goes to the new list.
            return ArrayList(events).also { events = ArrayList() }
        }
    }

    /**
     * The add is locked, then the flush timer is made sure to run. The 101st queued event triggers
     * an immediate flush on the caller's thread.
     */
    private fun enqueueEvent(event: Event) {
        synchronized(this) { events.add(event) }
        scheduleFlush(createFlushTask())
        if (events.size > 100) flushCachedEvents()
    }

    /**
     * When hasSession() is false every event is accepted; otherwise tracking needs
     * analytics enabled, an unfinished session and a tracking mode of full_tracking or
     * ignore_user_interaction.
     */
    private fun isTrackingAllowed(): Boolean {
        return if (sessionHandler.hasSession()) {
            sessionHandler.isAnalyticsEnabled() && !sessionFinished && isInteractionTrackingEnabled()
        } else true
    }

    fun isFullTracking(): Boolean {
        // Compares the stored mode exactly with "full_tracking".
        return SdkPreferences.getEventTrackingMode() == "full_tracking"
    }

    fun isInteractionTrackingEnabled(): Boolean {
        // Any other mode value makes isTrackingAllowed return false whenever a session exists.
        return SdkPreferences.getEventTrackingMode().let {
            it == "full_tracking" || it == "ignore_user_interaction"
        }
    }

    /**
     * The single-argument and Bundle overloads both end in the JSONObject version; Bundles are
     * converted by JsonListConverter.fromBundle.
     */
    fun trackEvent(
            eventName: String
    ) = trackEvent(
            eventName, null as JSONObject?
    )

    fun trackEvent(
            eventName: String,
            bundle: Bundle?
    ) = trackEvent(
            eventName, JsonListConverter.fromBundle(bundle)
    )

    fun trackEvent(
            eventName: String,
            eventProperties: JSONObject?
    ) {
        // isTrackingAllowed is evaluated separately for the log and for the check below, so the
        // two can differ if state changes in between.
        Logger.log(-1,
                TAG, "track(): eventName=[$eventName] canTrack=[${isTrackingAllowed()}]"
        )
        if (isTrackingAllowed()) {
            // The event's own properties are listed first, ahead of the merged global ones.
            val finalProperties = JsonListConverter.merge(listOf(eventProperties, getMergedProperties()), false)
            enqueueEvent(Event(
                    eventName, finalProperties
            ))
        }
    }

    fun startTimedEvent(
            eventName: String
    ): String? {
        return startTimedEvent(
                eventName, null as JSONObject?
        )
    }

    fun startTimedEvent(
            eventName: String,
            bundle: Bundle?
    ): String? {
        return startTimedEvent(eventName, JsonListConverter.fromBundle(bundle))
    }

    /**
     * Returns null when tracking is not allowed, so no entry is kept. Otherwise the caller must
     * keep the returned id to stop or cancel the event later.
     */
    fun startTimedEvent(
            eventName: String,
            eventProperties: JSONObject?
    ): String? {
        Logger.log(-1,
                TAG, "startTimedCustomEvent(): eventName=[$eventName] canTrack=[${isTrackingAllowed()}]"
        )

        return if (isTrackingAllowed()) {
            val timedCustomEventId = RandomIdGenerator.generateUuid()
            // Start properties are stored as given; they are merged with global properties only at
            // stop or cancel, using the values current then.
            timedEvents[timedCustomEventId] = TimedEvent(eventName, eventProperties)
            timedCustomEventId
        } else null
    }

    fun stopTimedEvent(
            eventId: String
    ) {
        stopTimedEvent(
                eventId, null as JSONObject?
        )
    }

    fun stopTimedEvent(
            eventId: String,
            bundle: Bundle?
    ) {
        stopTimedEvent(
                eventId, JsonListConverter.fromBundle(bundle)
        )
    }

    fun stopTimedEvent(
            eventId: String,
            eventProperties: JSONObject?
    ) {
        Logger.log(-1,
                TAG, "stopTimedCustomEvent(): eventId=[$eventId] canTrack=[${isTrackingAllowed()}]"
        )

        // Unknown or already finished ids are ignored. When tracking is disallowed, the entry
        // stays in the map.
        if (isTrackingAllowed() && timedEvents.contains(eventId)) {
            val timedEvent = timedEvents.remove(eventId)!!
            // Merge order is start properties, then stop properties, then the merged global
            // properties.
            val finalProperties = JsonListConverter.merge(
                listOf(
                    timedEvent.properties,
                        eventProperties,
                        getMergedProperties()
                ),
                false
            )
            val duration = System.currentTimeMillis() - timedEvent.startTime

            enqueueEvent(CustomEvent(
                    timedEvent.eventName, duration, finalProperties
            ))
        }
    }

    fun cancelTimedEvent(
            eventId: String,
            reason: String
    ) {
        cancelTimedEvent(
                eventId, reason, null as JSONObject?
        )
    }

    fun cancelTimedEvent(
            eventId: String,
            reason: String,
            bundle: Bundle?
    ) {
        cancelTimedEvent(
                eventId, reason, JsonListConverter.fromBundle(bundle)
        )
    }

    fun cancelTimedEvent(
            eventId: String,
            reason: String,
            eventProperties: JSONObject?
    ) {
        Logger.log(-1,
                TAG, "cancelTimedCustomEvent(): eventId=[$eventId]canTrack=[${isTrackingAllowed()}]"
        )

        // Same gate and merge as stopTimedEvent; the only difference is the reason passed into the
        // CustomEvent.
        if (isTrackingAllowed() && timedEvents.contains(eventId)) {
            val timedEvent = timedEvents.remove(eventId)!!
            val finalProperties = JsonListConverter.merge(
                listOf(
                    timedEvent.properties,
                        eventProperties,
                        getMergedProperties()
                ),
                false
            )
            val duration = System.currentTimeMillis() - timedEvent.startTime
            enqueueEvent(CustomEvent(
                    timedEvent.eventName, duration, finalProperties, reason
            ))

        }
    }

    fun cancelAllTimedEvents(
            reason: String
    ) {
        Logger.log(
                -1,
                TAG, "Canceling all timed events because of: $reason"
        )
        // Copying the keys with toList lets cancelTimedEvent remove entries without changing the
        // collection being iterated. If tracking is disallowed, nothing is removed.
        for (eventId in timedEvents.keys.toList()) {
            cancelTimedEvent(eventId, reason)
        }
    }

    fun trackElementSelection(
            type: String,
            selector: ElementSelector
    ) {
        if (isTrackingAllowed()) {
            // Selector events carry only the cached merged properties.
            enqueueEvent(SelectorEvent(
                    type, selector, getMergedProperties()
            ))
        }
    }

    fun trackScreenView(
        id: String,
        screenName: String,
        duration: Long,
        @ViewType viewType: String,
        @ViewState viewState: String
    ) {
        if (isTrackingAllowed()) {
            // The view state is mapped to an event type by ScreenEvent.viewStateToEventType.
            enqueueEvent(ScreenEvent(
                id,
                screenName,
                duration,
                ScreenEvent.viewStateToEventType(viewState),
                buildViewEventProperties(viewType)
            ))
        }
    }

    fun trackCrash(
            crashStackTrace: String,
            screenName: String,
            crashProperties: JSONObject
    ) {
        if (isTrackingAllowed()) {
            // Merges the crash properties with the user and session properties directly, instead
            // of the cached merged object.
            val finalProperties = JsonListConverter.merge(listOf(crashProperties, getUserProperties(),
                    getSessionProperties()
            ), false)
            enqueueEvent(ErrorEvent(
                    crashStackTrace, screenName, finalProperties
            ))
        }
    }

    fun trackAnr(
            stackTrace: String
    ) {
        if (isTrackingAllowed()) {
            enqueueEvent(AnrEvent(
                    stackTrace, getMergedProperties()
            ))
        }
    }

    fun trackRequest(
            interceptedRequest: InterceptedRequest
    ) {
        if (isTrackingAllowed()) {
            // The request's own JSON is listed first, followed by the user and session properties.
            val finalProperties = JsonListConverter.merge(listOf(interceptedRequest.toJson(), getUserProperties(),
                    getSessionProperties()
            ), false)
            enqueueEvent(RequestEvent(interceptedRequest, finalProperties))
        }
    }

    /**
     * Undoes the sessionFinished flag set by flush(true), so tracking can resume while a session
     * exists.
     */
    fun clearSessionFinished() {
        sessionFinished = false
    }

    /**
     * Writes pending events using the record counter of the cached session for sessionKey, but
     * reads the folder for the recordOrder argument. The folder is deleted after reading, so a
     * repeat call sees only events written since. Only events whose isCustomEvent is true are
     * returned.
     */
    fun getSessionCustomEvents(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        Logger.log(-1,
                TAG,
        "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]"
        )

        // Pending in-memory events are written to the session file first, then the analytics
        // folder, which now holds them too, is read and deleted.
        createSessionFile(drainEvents(), sessionKey)
        val eventsFolderFile = FileStorage.getAnalyticsDir(
                true,
            false, sessionKey, recordOrder.toString()
        )
        val fileEvents = FileStorage.readEvents(eventsFolderFile)
        FileStorage.deleteFile(eventsFolderFile)
        return ArrayList(fileEvents.filter { it.isCustomEvent() })
    }

    /**
     * With isSessionFinished true, tracking is blocked and the timer stops before the final drain.
     * Pending events are persisted under key, then every backup subfolder is read; each
     * subfolder's name serves as its record order.
     */
    fun flush(isSessionFinished: Boolean, handleCrash: Boolean, key: String) {
        Logger.log(-1,
                TAG, String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished)
        )

        if (isSessionFinished) {
            sessionFinished = true
            stopFlushExecutor()
        }

        persistEvents(drainEvents(), key)
        val sessionBackupFolder = FileStorage.getBackupAnalyticsFolder(
            true, true,
            key
        )
        val sessionFiles = sessionBackupFolder.listFiles() ?: emptyArray()
        for (sessionFileIndex in sessionFiles.indices) {
            val recordOrder = sessionFiles[sessionFileIndex].name
            val eventsFolder = FileStorage.getBackupAnalyticsFolder(true, true,
                key,
                recordOrder
            )
            val eventsFromFile = FileStorage.readEvents(
                eventsFolder
            )

            val cachedEventsFiles = ArrayList<File>()
            // These files are passed to the uploader alongside the parsed events from the same
            // folder.
            val analyticsEventFiles: Array<File> = sessionFiles[sessionFileIndex].listFiles()
            cachedEventsFiles.addAll(analyticsEventFiles)
            Logger.log(-1,
                    TAG,
                "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]"
            )
            // With handleCrash true, or an empty folder, nothing is uploaded and the backup files
            // stay on disk.
            if (!handleCrash && eventsFromFile.isNotEmpty()) {
                Logger.log(-1,
                        TAG, String.format(
                        "flush(): analyticsFolderPath=[%s]",
                        eventsFolder.path
                ))
                ErrorLogger.log(-1,
                        TAG, cachedEventsFiles, "flush(): cachedEventsFiles=[%s]"
                )

                // Upload only happens if hasInitResponseForKey accepts this folder name.
                val hasInitResponse = sessionHandler.hasInitResponseForKey(recordOrder)
                if (hasInitResponse && sessionHandler.isAnalyticsEnabled()) {
                    // The events folder is passed only on a finished session; otherwise null is
                    // sent with the file list.
                    sessionUploader.uploadEventsBatch(
                                                      if(isSessionFinished) eventsFolder else null,
                                                      cachedEventsFiles.toTypedArray(),
                                                      EventsRequest(eventsFromFile),
                            false,
                            recordOrder
                    )
                }
            }
        }
    }

    /**
     * Deletes both the backup and the main analytics folders for the current session name, and
     * drops pending in-memory events. Timed events and properties are left as they are.
     */
    fun clearSessionEvents() {
        val sessionName = sessionHandler.getSessionName()
        FileStorage.deleteFile(FileStorage.getBackupAnalyticsFolder(
                true, false, sessionName
        ))
        FileStorage.deleteFile(FileStorage.getAnalyticsDir (
                true, false, sessionName
        ))
        synchronized(this) { events = ArrayList() }
    }

    /**
     * A null argument does nothing. immutable selects the session store over the user store; the
     * input is normalized before merging, then saved, which also clears the merged cache.
     */
    fun updateProperties(
        eventProperties: JSONObject?,
        immutable: Boolean
    ) {
        eventProperties?.let {
            val finalProperties = JsonListConverter.normalize(it)
            if (immutable) {
                sessionProperties =
                        JsonListConverter.mergeProperties(getSessionProperties(), finalProperties, immutable)
                saveSessionProperties()
            } else {
                userProperties =
                        JsonListConverter.mergeProperties(getUserProperties(), finalProperties, immutable)
                saveUserProperties()
            }
        }

    }

    fun removeProperty(propertyKey: String) {
        // Both calls load from preferences first, so a key stored only on disk is also removed and
        // saved back.
        getUserProperties()
        getSessionProperties()
        if (userProperties != null) {
            userProperties?.remove(propertyKey)
            saveUserProperties()
        }
        if (sessionProperties != null) {
            sessionProperties?.remove(propertyKey)
            saveSessionProperties()
        }
    }

    /**
     * Clears memory and preferences together, so the next getter finds nothing stored and returns
     * null.
     */
    fun resetProperties() {
        mergedProperties = null
        userProperties = null
        sessionProperties = null
        SdkPreferences.clearGlobalProps()
    }
}
