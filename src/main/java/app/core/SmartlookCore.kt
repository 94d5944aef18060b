/*
 * Forms the public entry point of the recording SDK. Setup persists the settings, starts crash,
 * ANR and connection tracking, attaches the screen lifecycle handler and marks the instance
 * started. After that, the event, property and identify calls forward to the event tracker,
 * SdkPreferences or the recording controller. Collaborators come lazily from ServiceLocator on
 * first use. Most tracking calls are gated by isStarted, so anything sent before a successful
 * setup is dropped with a log. Every rendering mode change is persisted and also logged to the
 * recording session, and sessionIdBackup holds the mode saved while rendering is paused.
 */
package app.core

import android.app.Activity
import android.os.Bundle
import android.support.annotation.ColorInt
import android.text.TextUtils
import android.view.View
import analytics.event.tracking.EventTracker
import app.core.analytics.connection.ConnectionTrackingHandler
import app.core.analytics.error.ANRTrackingHandler
import app.core.analytics.error.CrashTrackingHandler
import app.core.analytics.video.config.RecordingConfig
import app.replay.session.events.EventTrackingModeEvent
import app.replay.session.events.RenderingModeEvent
import app.core.analytics.video.handlers.ScreenLifecycleHandler
import app.capture.overlay.SensitiveViewMasker
import app.core.api.Server
import app.core.api.ServerConfig
import app.core.services.ServiceLocator
import app.core.util.ActivityProvider
import app.image.display.FileStorage
import app.image.display.JsonListConverter
import app.image.display.Logger
import app.image.display.MetadataUtil
import app.image.display.SdkPreferences
import app.recording.core.session.RecordingController
import org.json.JSONObject

/**
 * Abstract, so a concrete subclass supplies the instance; every member shown here is implemented
 * in this class.
 */
abstract class SmartlookCore {

    // Variables

    private val crashTrackingHandler: CrashTrackingHandler by lazy { ServiceLocator.getCrashTrackingHandler() }

    /**
     * Like the other handlers, it is resolved through ServiceLocator on first access. Calling
     * startRecording before setup therefore still resolves the screen handler.
     */
    private val anrTrackingHandler: ANRTrackingHandler by lazy { ServiceLocator.getAnrTrackingHandler() }

    private val connectionTrackingHandler: ConnectionTrackingHandler by lazy { ServiceLocator.getConnectionTrackingHandler() }

    private val screenLifecycleHandler: ScreenLifecycleHandler by lazy { ServiceLocator.getScreenLifecycleHandler() }

    private val tracker: EventTracker by lazy { ServiceLocator.getEventTracker() }

    private val sessionHandler: RecordingController by lazy { ServiceLocator.getRecordingController() }

    /**
     * Set to true only at the end of a successful setup and never reset in this class. It gates
     * the second setup call and every method that checks isStarted.
     */
    var started: Boolean = false

    /**
     * Within this class, only isEnabled reads this flag; no tracking call consults it.
     */
    var enabled: Boolean = false

    /**
     * Holds the rendering mode saved by disableRendering, not a session id. Non-null means
     * rendering is paused.
     */
    var sessionIdBackup: String? = null

    // Setup debug

    fun setServer(server: Int) {
        // This replaces the global server selection. A later setup with a key starting with
        // "beta_" overwrites it again in applyApiKey.
        ServerConfig.server = Server(server)
    }

    fun setEnabledFlag(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    // Setup essential

    private fun isUnityPlatform(): Boolean =
        when ("unity") {
            "unreal",
            "unity",
            "unityLite",
            "cocos",
            "flutter" -> true
            else -> false
        }

    /**
     * Surface capture is switched on when either flag is set. Because isUnityPlatform returns
     * true, setup always passes captureSurface = true, so setExperimental(false) still gives GL
     * surface capture on.
     */
    private fun applyCaptureFlags(experimental: Boolean, captureSurface: Boolean) {
        SdkPreferences.setExperimental(experimental)
        SdkPreferences.setGlSurfaceCapture(captureSurface || experimental)
    }

    private fun isUserChanged(
        userId: String,
        userProperties: JSONObject?,
        savedUserId: String?,
        savedUserProperties: String?
    ): Boolean {
        // Reports a change when no user was stored, when the id differs, or when the property JSON
        // text differs in either direction. For example, with saved "a" and no properties, a call
        // with "a" and {"x":1} counts as a change. Properties are compared as
        // JSONObject.toString() text, so the same keys in a different serialized order also count
        // as a change.
        return savedUserId == null
                || savedUserId != userId
                || (userProperties != null && (savedUserProperties == null || savedUserProperties != userProperties.toString()))
                || (userProperties == null && savedUserProperties != null)
    }

    open fun setup(
        smartlookAPIKey: String,
        experimental: Boolean,
        fps: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // Delegates with a null activity; the overload then falls back to ActivityProvider.
        setup(smartlookAPIKey, null, experimental, fps, renderingMode, renderingModeOption)

        // This runs even when the delegated setup did nothing because the instance was already
        // started or the key was empty.
        startRecording()
    }

    open fun setup(
        smartlookAPIKey: String,
        activity: Activity?,
        experimental: Boolean,
        framerate: Int?,
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // A repeated setup after success is ignored entirely, including its new framerate and
        // rendering mode.
        if (!started) {
            // Only an empty key fails here; isValidApiKey does no other check, and a failed call
            // leaves started false so a later setup can retry.
            if (isValidApiKey(smartlookAPIKey)) {
                // Setup file storage
                FileStorage.init()

                // Remember the SDK version these settings belong to
                SdkPreferences.setLastKnownSdkVersion(MetadataUtil.VersionInfo.version())

                // Runs before the rendering mode is applied, so the capture flags are already
                // stored when setRenderingMode reads preferences.
                applyCaptureFlags(experimental, isUnityPlatform())

                RecordingConfig.setFramerate(framerate)

                // Invalid mode arguments are only logged and leave the stored mode as it was;
                // setup still completes.
                setRenderingMode(renderingMode, renderingModeOption)

                // Start crash, ANR and connection tracking handlers
                crashTrackingHandler.start()
                anrTrackingHandler.start()
                connectionTrackingHandler.start()

                // An explicit activity wins. Otherwise the one held by ActivityProvider is used,
                // and with neither present the handler is detached.
                activity.let {
                    if (it != null) {
                        screenLifecycleHandler.attach(it)
                    } else {
                        // Check if activity provider has some activity
                        ActivityProvider.Current.activity.let {
                            if (it != null) {
                                screenLifecycleHandler.attach(it)
                            } else {
                                screenLifecycleHandler.detach()
                            }
                        }
                    }
                }

                // Setup API key
                applyApiKey(smartlookAPIKey)

                // Set last, after the API key is stored, so gated calls only pass once every
                // earlier step has run.
                started = true
            }
        }
    }

    fun startRecording() = screenLifecycleHandler.startRecording()

    fun stopRecording() = screenLifecycleHandler.stopRecording()

    fun isRecording(): Boolean {
        return if (started) {
            // Both the screen handler's tracking flag and the controller's recording switch must
            // be on; before setup the result is always false without touching either.
            screenLifecycleHandler.trackingFlag().get() && sessionHandler.isRecordingEnabled()
        } else {
            false
        }
    }

    // Privacy

    fun disableRendering() {
        // The previous rendering mode is kept here; a non-null value is what marks rendering as
        // paused. A second call while paused keeps the mode saved by the first.
        sessionIdBackup = sessionIdBackup ?: SdkPreferences.getInternalRenderingMode()
        // The mode saved above is restored later by restoreRendering.
        applyRenderingMode("no_rendering")
    }

    fun restoreRendering() {
        // Reapplies the saved mode and clears the pause marker. When rendering was not paused,
        // this does nothing except keep the backup null.
        sessionIdBackup?.let { applyRenderingMode(it) }
        sessionIdBackup = null
    }

    fun isRenderingPaused(): Boolean {
        return sessionIdBackup != null
    }

    /**
     * The view list operations are not gated by isStarted and go straight to the recording
     * controller.
     */
    fun addExcludedView(view: View) {
        sessionHandler.addExcludedView(view)
    }

    fun addExcludedViews(views: List<View>) {
        // Each view is forwarded singly, so an empty list does nothing.
        views.forEach {
            addExcludedView(it)
        }
    }

    fun removeExcludedView(view: View) {
        sessionHandler.removeExcludedView(view)
    }

    fun removeExcludedViews(views: List<View>) {
        views.forEach {
            removeExcludedView(it)
        }
    }

    fun addIncludedView(view: View) {
        sessionHandler.addIncludedView(view)
    }

    fun addIncludedViews(views: List<View>) {
        views.forEach {
            addIncludedView(it)
        }
    }

    fun removeIncludedView(view: View) {
        sessionHandler.removeIncludedView(view)
    }

    fun removeIncludedViews(views: List<View>) {
        views.forEach {
            removeIncludedView(it)
        }
    }

    fun addExcludedClass(clazz: Class<*>) {
        sessionHandler.addExcludedClass(clazz)
    }

    fun addExcludedClasses(classes: List<Class<*>>) {
        classes.forEach {
            addExcludedClass(it)
        }
    }

    fun addIncludedClass(clazz: Class<*>) {
        sessionHandler.addIncludedClass(clazz)
    }

    fun addIncludedClasses(classes: List<Class<*>>) {
        classes.forEach {
            addIncludedClass(it)
        }
    }

    fun setWireframeColor(@ColorInt color: Int) {
        // Stores the colour globally on SensitiveViewMasker, affecting every later masked view,
        // and does not require setup.
        SensitiveViewMasker.color = color
    }

    // User

    fun identify(identifier: String) {
        // An empty identifier is silently ignored here, unlike the other identify overloads.
        if (identifier.length > 0) {
            identify(identifier, null as JSONObject?)
        }
    }

    fun identify(identifier: String, sessionProps: Bundle?) {
        // Not gated by isStarted: the converted bundle is passed straight to the JSONObject
        // overload, which stores it locally even before setup.
        identify(identifier, JsonListConverter.fromBundle(sessionProps))
    }

    fun identify(identifier: String, sessionProps: String?) {
        if (isStarted()) {
            try {
                // A null string identifies the user without properties; a malformed one makes the
                // JSONObject constructor throw, and the identify is dropped with a log.
                identify(identifier, sessionProps?.let { JSONObject(it) })
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
    }

    fun identify(identifier: String, sessionProps: JSONObject?) {
        // Get all user information which might be stored
        val savedUserId = SdkPreferences.getSessionCustomUserId()
        // Both values are read before they are overwritten below, so the change check compares
        // against the previous user.
        val savedUserProps = SdkPreferences.getSessionCustomUserProps()

        // Detect user change
        val userChanged = isUserChanged(identifier, sessionProps, savedUserId, savedUserProps)

        // Save session identify information locally
        SdkPreferences.setSessionCustomUserId(identifier)
        // A null sessionProps clears the stored properties.
        SdkPreferences.setSessionCustomUserProps(sessionProps?.toString())

        // Send identify request if start already performed and consent allows it
        if (identifier.isNotEmpty() && isStarted() && SdkPreferences.getConsent()?.api == true) {
            // Reset identify call if user data changed
            if (userChanged) {
                // Clearing the done flag before sending lets sendIdentifyRequest resend for the
                // new user.
                SdkPreferences.setIdentifyAlreadyDone(false)
            }
            // The request is sent on every qualifying call, whether or not the user changed.
            ServiceLocator.getSessionStartController().sendIdentifyRequest()
        } else {
            // Mark identify as pending when the user changed or it was not sent yet
            if (userChanged) {
                // Without a started instance, API consent or a non-empty id, the identify is only
                // queued: marking it not done lets a later start send it.
                SdkPreferences.setIdentifyAlreadyDone(false)
            } else {
                // An unchanged user keeps a completed identify unless it was never actually sent.
                if (!SdkPreferences.isIdentifySent()) {
                    SdkPreferences.setIdentifyAlreadyDone(false)
                }
            }
        }
    }

    // Rest

    fun setEventTrackingMode(@EventTrackingMode eventTrackingMode: String) {
        // Only these three values are stored and logged to the session; anything else is logged as
        // invalid and changes nothing.
        when (eventTrackingMode) {
            "ignore_user_interaction",
            "full_tracking",
            "no_tracking" -> {
                SdkPreferences.setEventTrackingMode(eventTrackingMode)
                sessionHandler.logEventTrackingMode(EventTrackingModeEvent(eventTrackingMode))
            }
            else -> Logger.log(0, "Smartlook", "Invalid event tracking mode: $eventTrackingMode!")
        }
    }

    fun trackView(name: String, @ViewType viewType: String, @ViewState viewState: String) {
        // Not gated by isStarted; the view state goes to the recording controller at any time.
        sessionHandler.logViewState(name, viewType, viewState)
    }

    fun trackEvent(eventName: String) {
        // Calls before setup are dropped, and isStarted logs a setup warning each time.
        if (isStarted()) tracker.trackEvent(eventName)
    }

    fun trackEvent(eventName: String, eventProperties: Bundle?) {
        if (isStarted()) tracker.trackEvent(eventName, eventProperties)
    }

    fun trackEvent(eventName: String, eventProperties: JSONObject) {
        if (isStarted()) tracker.trackEvent(eventName, eventProperties)
    }

    fun trackEvent(eventName: String, eventProperties: String) {
        if (isStarted()) {
            try {
                // A malformed JSON string throws in the JSONObject constructor; the event is then
                // dropped and only logged.
                tracker.trackEvent(eventName, JSONObject(eventProperties))
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
    }

    fun trackEvent(eventName: String, key: String, value: String) {
        // Builds a one-entry object and reuses the JSONObject overload, which performs the started
        // check.
        trackEvent(eventName, JSONObject().apply { put(key, value) })
    }

    fun startEvent(eventName: String): String? {
        return if (isStarted()) {
            // The returned id is what finishEvent and cancelEvent take to close this timed event;
            // null means it was not started.
            return tracker.startTimedEvent(eventName)
        } else {
            null
        }
    }

    fun startEvent(eventName: String, eventProperties: Bundle?): String? {
        return if (isStarted()) {
            tracker.startTimedEvent(eventName, eventProperties)
        } else {
            null
        }
    }

    fun startEvent(eventName: String, eventProperties: JSONObject): String? {
        return if (isStarted()) {
            return tracker.startTimedEvent(eventName, eventProperties)
        } else {
            null
        }
    }

    /**
     * Malformed JSON gives null, the same as not started, and is logged.
     */
    fun startEvent(eventName: String, eventProperties: String): String? {
        if (isStarted()) {
            try {
                return tracker.startTimedEvent(eventName, JSONObject(eventProperties))
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
        return null
    }

    fun startEvent(eventName: String, key: String, value: String): String? {
        return if (isStarted()) {
            val eventProps = JSONObject()
            eventProps.put(key, value)
            // Like the other overloads, a single key and value become a one-entry JSON object.
            return tracker.startTimedEvent(eventName, eventProps)
        } else {
            null
        }
    }

    fun finishEvent(eventId: String) {
        // Calls before setup are ignored; an id from startEvent is expected here.
        if (isStarted()) tracker.stopTimedEvent(eventId)
    }

    fun finishEvent(eventId: String, eventProperties: Bundle?) {
        if (isStarted()) tracker.stopTimedEvent(eventId, eventProperties)
    }

    fun finishEvent(eventId: String, eventProperties: JSONObject) {
        if (isStarted()) tracker.stopTimedEvent(eventId, eventProperties)
    }

    fun finishEvent(eventId: String, eventProperties: String) {
        if (isStarted()) {
            try {
                tracker.stopTimedEvent(eventId, JSONObject(eventProperties))
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
    }

    fun finishEvent(eventId: String, key: String, value: String) {
        if (isStarted()) {
            val eventProps = JSONObject()
            eventProps.put(key, value)
            tracker.stopTimedEvent(eventId, eventProps)
        }
    }

    fun cancelEvent(eventId: String, reason: String) {
        // The reason is passed through unchanged to the tracker together with the event id.
        if (isStarted()) tracker.cancelTimedEvent(eventId, reason)
    }

    fun cancelEvent(eventId: String, reason: String, eventProperties: Bundle?) {
        if (isStarted()) tracker.cancelTimedEvent(eventId, reason, eventProperties)
    }

    fun cancelEvent(eventId: String, reason: String, eventProperties: JSONObject) {
        if (isStarted()) tracker.cancelTimedEvent(eventId, reason, eventProperties)
    }

    fun cancelEvent(eventId: String, reason: String, eventProperties: String) {
        if (isStarted()) {
            try {
                tracker.cancelTimedEvent(eventId, reason, JSONObject(eventProperties))
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
    }

    fun cancelEvent(eventId: String, reason: String, key: String, value: String) {
        if (isStarted()) {
            val eventProps = JSONObject()
            eventProps.put(key, value)
            tracker.cancelTimedEvent(eventId, reason, eventProps)
        }
    }

    fun setGlobalProperties(eventProperties: JSONObject, immutable: Boolean) {
        // The immutable flag is forwarded unchanged to the tracker, which decides how it affects
        // existing keys.
        if (isStarted()) tracker.updateProperties(eventProperties, immutable)
    }

    fun setGlobalProperties(eventProperties: Bundle, immutable: Boolean) {
        if (isStarted()) {
            // The bundle is converted with the same JsonListConverter used by identify.
            tracker.updateProperties(JsonListConverter.fromBundle(eventProperties), immutable)
        }
    }

    fun setGlobalProperties(properties: String, immutable: Boolean) {
        if (isStarted()) {
            try {
                tracker.updateProperties(JSONObject(properties), immutable)
            } catch (e: java.lang.Exception) {
                logInvalidProperties(e)
            }
        }
    }

    fun setGlobalProperties(key: String, value: String, immutable: Boolean) {
        if (isStarted()) {
            val eventProps = JSONObject()
            eventProps.put(key, value)
            tracker.updateProperties(eventProps, immutable)
        }
    }

    fun removeGlobalProperty(key: String) {
        // A single key is removed, while clearGlobalProperties resets them all; both are gated by
        // setup.
        if (isStarted()) tracker.removeProperty(key)
    }

    fun clearGlobalProperties() {
        if (isStarted()) tracker.resetProperties()
    }

    fun setRecordingEnabled(enable: Boolean) {
        // Stores the flag through this SdkPreferences setter only after setup; before it, the call
        // is dropped.
        if (isStarted()) SdkPreferences.setCrashlyticsEnabled(enable)
    }

    // Utility

    fun isStarted(): Boolean {
        if (!started) {
            // Logged on every false check, so each gated call made before setup produces this
            // warning.
            Logger.log(0, "Smartlook", "Smartlook setup failed! Did you call setup() with correct Smartlook api key? ")
        }
        return started
    }

    fun isValidApiKey(smartlookAPIKey: String): Boolean {
        var valid = true
        // TextUtils.isEmpty is true for null or length zero only; a blank key of spaces passes.
        if (TextUtils.isEmpty(smartlookAPIKey)) {
            valid = false
            Logger.log(0, "Smartlook", "Smartlook api key cannot be empty!")
        }
        return valid
    }

    private fun applyApiKey(smartLookAPIKey: String) {
        // The prefix selects the alternate server and is stripped before storing. For example,
        // "beta_abc" is stored as "abc". String.replace removes every occurrence, so
        // "beta_xbeta_y" becomes "xy".
        if (smartLookAPIKey.startsWith("beta_")) {
            ServerConfig.server = Server(1)
            SdkPreferences.setSettingKey(smartLookAPIKey.replace("beta_", ""))
        } else {
            SdkPreferences.setSettingKey(smartLookAPIKey)
        }
    }

    fun setRenderingMode(
        @RenderingMode renderingMode: String?,
        @RenderingModeOption renderingModeOption: String?
    ) {
        // Every operand compares the literal "unity" with another literal, so this is always
        // false. As a result, any "wireframe" request returns at the check below.
        val isNativeOrReactPlatform = (("unity" == "react") or
                ("unity" ==
                        "reactLite")) or
                ("unity" == "nativeapp")
        val isWireframe = (renderingMode == "wireframe")

        if (isWireframe && !isNativeOrReactPlatform) {
            Logger.log(0, "Smartlook", "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!")
            return
        }

        // With no stored options, the account permission check is skipped.
        val options = SdkPreferences.getOptions()

        // Wireframe requires an account that may switch rendering mode
        if (options != null) {
            if (!(options.canSwitchRenderingMode) && isWireframe) {
                Logger.log(0, "Smartlook", "setRenderingMethod(): Only POWER users can change rendering mode!")
                return
            }
        }

        // Maps the mode and option pair to one stored value. For example, "wireframe" with null
        // gives "wireframe", "wireframe" with "blueprint" gives "blueprint", and "native" with any
        // option is rejected as null.
        val mode = when (renderingMode) {
            "wireframe" -> {
                when (renderingModeOption) {
                    null -> {
                        renderingMode
                    }
                    "wireframe",
                    "blueprint",
                    "icon_blueprint" -> {
                        renderingModeOption
                    }
                    else -> {
                        Logger.log(0, "Smartlook", "setRenderingMethod(): You have entered invalid rendering method!")
                        null
                    }
                }
            }
            "no_rendering" -> {
                when (renderingModeOption) {
                    null -> {
                        renderingMode
                    }
                    else -> {
                        Logger.log(0, "Smartlook", "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
                        null
                    }
                }
            }
            "native" -> {
                when (renderingModeOption) {
                    null -> {
                        renderingMode
                    }
                    else -> {
                        Logger.log(0, "Smartlook", "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!")
                        null
                    }
                }
            }
            else -> {
                Logger.log(0, "Smartlook", "setRenderingMethod(): You have entered invalid rendering method!")
                null
            }
        }

        // An invalid input reaches here as null and leaves the stored mode unchanged.
        mode?.let { applyRenderingMode(it) }
    }

    fun setDebugAspects(debugAspects: List<Int>) {
        // Both logger settings apply globally through Logger.settings and do not depend on setup.
        Logger.settings.setDebugAspects(debugAspects)
    }

    fun setLogListener(logListener: LogListener) {
        Logger.settings.setLogListener(logListener)
    }

    fun clearLogListener() {
        // Passing null clears any listener set by setLogListener.
        Logger.settings.setLogListener(null)
    }

    private fun logInvalidProperties(e: Exception) {
        // The class simple name is used as the tag, so subclasses log under their own name.
        Logger.log(0, javaClass.simpleName, "Invalid properties JSON: ${e.message}")
    }

    private fun applyRenderingMode(internalRenderingMode: String?) {
        SdkPreferences.setInternalRenderingMode(internalRenderingMode)
        // The logged event takes the value read back from preferences rather than the argument, so
        // the session records what was actually stored.
        sessionHandler.logRenderingModeEvent(RenderingModeEvent(SdkPreferences.getInternalRenderingMode()))
    }

    companion object {
        @JvmStatic
        fun noop() {}
    }
}
