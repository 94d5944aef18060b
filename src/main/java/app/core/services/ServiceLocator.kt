/*
 * Hands out one shared instance of each SDK component through static getters that Java can call.
 * Each component is built by a Kotlin lazy delegate the first time its getter is called. The
 * delegate's default lock means two threads racing on first access still get the same object. No
 * component is built before something asks for it, even though startTime is fixed as soon as the
 * object itself loads. The drawing handlers are exposed only through the ScreenshotHandler type.
 */
package app.core.services

import analytics.event.tracking.EventTracker
import app.core.analytics.connection.ConnectionTrackingHandler
import app.core.analytics.error.ANRTrackingHandler
import app.core.analytics.error.CrashTrackingHandler
import app.core.analytics.video.handlers.ScreenLifecycleHandler
import app.core.api.RestHandler
import app.core.api.Server
import app.core.api.ServerConfig
import app.metrics.activity.VideoRecorder
import app.metrics.task.TaskQueueHandler
import app.recording.core.session.CachedSessionManager
import app.recording.core.session.RecordingController
import app.render.highlight.BlankHandler
import app.render.highlight.HighlightHandler
import app.render.highlight.HighlightRenderer
import app.render.highlight.NativeHandler
import app.render.highlight.ScreenshotHandler
import app.render.highlight.ViewRootProvider
import app.session.manager.SessionStartController
import app.session.manager.SessionUploader

/**
 * The one service registry: a single, lazily created instance of each part, so that the lifecycle
 * code, the recorder and the uploader share state.
 */
object ServiceLocator {

    /** When the registry was first used, in epoch ms; selector and request events are timed from it. */
    @JvmStatic
    val startTime: Long = System.currentTimeMillis()

    /**
     * A constructor here must not call its own getter, directly or through another component. The
     * lazy initializer would run again on the same thread before any value is stored.
     */
    private val _recordingController by lazy { RecordingController() }
    private val _eventTracker by lazy { EventTracker() }
    private val _sessionStartController by lazy { SessionStartController() }
    private val _sessionUploader by lazy { SessionUploader() }
    private val _cachedSessionManager by lazy { CachedSessionManager() }
    private val _videoRecorder by lazy { VideoRecorder() }
    private val _screenLifecycleHandler by lazy { ScreenLifecycleHandler() }
    private val _viewRootProvider by lazy { ViewRootProvider() }
    private val _taskQueueHandler by lazy { TaskQueueHandler() }
    private val _restHandler by lazy { RestHandler() }
    private val _crashTrackingHandler by lazy { CrashTrackingHandler() }
    private val _anrTrackingHandler by lazy { ANRTrackingHandler() }
    private val _connectionTrackingHandler by lazy { ConnectionTrackingHandler() }

    /**
     * Each rendering handler is built only when its getter is first called, so a mode that is
     * never selected never creates its handler.
     */
    private val _noRenderingHandler by lazy { BlankHandler() }
    private val _nativeHandler by lazy { NativeHandler() }
    /**
     * These are two distinct HighlightHandler objects that differ only in the constructor flag.
     * The two getters never return the same instance.
     */
    private val _blueprintHandler by lazy { HighlightHandler(false) }
    private val _iconBlueprintHandler by lazy { HighlightHandler(true) }
    private val _wireframeHandler by lazy { HighlightRenderer() }

    /**
     * Each call returns the stored instance. If a constructor throws, the exception reaches this
     * getter's caller and the next call tries again, because lazy stores no value after a failure.
     */
    @JvmStatic fun getRecordingController(): RecordingController = _recordingController
    @JvmStatic fun getEventTracker(): EventTracker = _eventTracker
    @JvmStatic fun getSessionStartController(): SessionStartController = _sessionStartController
    @JvmStatic fun getSessionUploader(): SessionUploader = _sessionUploader
    @JvmStatic fun getCachedSessionManager(): CachedSessionManager = _cachedSessionManager
    @JvmStatic fun getVideoRecorder(): VideoRecorder = _videoRecorder
    @JvmStatic fun getScreenLifecycleHandler(): ScreenLifecycleHandler = _screenLifecycleHandler
    @JvmStatic fun getViewRootProvider(): ViewRootProvider = _viewRootProvider
    @JvmStatic fun getTaskQueueHandler(): TaskQueueHandler = _taskQueueHandler
    @JvmStatic fun getRestHandler(): RestHandler = _restHandler
    /**
     * This is not cached: it reads ServerConfig.server on every call. After that field is
     * reassigned, the next call already returns the new Server.
     */
    @JvmStatic fun getServer(): Server = ServerConfig.server
    @JvmStatic fun getCrashTrackingHandler(): CrashTrackingHandler = _crashTrackingHandler
    @JvmStatic fun getAnrTrackingHandler(): ANRTrackingHandler = _anrTrackingHandler
    @JvmStatic fun getConnectionTrackingHandler(): ConnectionTrackingHandler = _connectionTrackingHandler

    /**
     * Callers see only the ScreenshotHandler interface, whatever concrete class backs each of
     * these getters.
     */
    @JvmStatic fun getNoRenderingHandler(): ScreenshotHandler = _noRenderingHandler
    @JvmStatic fun getNativeHandler(): ScreenshotHandler = _nativeHandler
    @JvmStatic fun getBlueprintHandler(): ScreenshotHandler = _blueprintHandler
    @JvmStatic fun getIconBlueprintHandler(): ScreenshotHandler = _iconBlueprintHandler
    @JvmStatic fun getWireframeHandler(): ScreenshotHandler = _wireframeHandler
}
