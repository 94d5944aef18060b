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

    private val recordingController by lazy { RecordingController() }
    private val eventTracker by lazy { EventTracker() }
    private val sessionStartController by lazy { SessionStartController() }
    private val sessionUploader by lazy { SessionUploader() }
    private val cachedSessionManager by lazy { CachedSessionManager() }
    private val videoRecorder by lazy { VideoRecorder() }
    private val screenLifecycleHandler by lazy { ScreenLifecycleHandler() }
    private val viewRootProvider by lazy { ViewRootProvider() }
    private val taskQueueHandler by lazy { TaskQueueHandler() }
    private val restHandler by lazy { RestHandler() }
    private val crashTrackingHandler by lazy { CrashTrackingHandler() }
    private val anrTrackingHandler by lazy { ANRTrackingHandler() }
    private val connectionTrackingHandler by lazy { ConnectionTrackingHandler() }

    private val noRenderingHandler by lazy { BlankHandler() }
    private val nativeHandler by lazy { NativeHandler() }
    private val blueprintHandler by lazy { HighlightHandler(false) }
    private val iconBlueprintHandler by lazy { HighlightHandler(true) }
    private val wireframeHandler by lazy { HighlightRenderer() }

    @JvmStatic fun getRecordingController(): RecordingController = recordingController
    @JvmStatic fun getEventTracker(): EventTracker = eventTracker
    @JvmStatic fun getSessionStartController(): SessionStartController = sessionStartController
    @JvmStatic fun getSessionUploader(): SessionUploader = sessionUploader
    @JvmStatic fun getCachedSessionManager(): CachedSessionManager = cachedSessionManager
    @JvmStatic fun getVideoRecorder(): VideoRecorder = videoRecorder
    @JvmStatic fun getScreenLifecycleHandler(): ScreenLifecycleHandler = screenLifecycleHandler
    @JvmStatic fun getViewRootProvider(): ViewRootProvider = viewRootProvider
    @JvmStatic fun getTaskQueueHandler(): TaskQueueHandler = taskQueueHandler
    @JvmStatic fun getRestHandler(): RestHandler = restHandler
    @JvmStatic fun getServer(): Server = ServerConfig.server
    @JvmStatic fun getCrashTrackingHandler(): CrashTrackingHandler = crashTrackingHandler
    @JvmStatic fun getAnrTrackingHandler(): ANRTrackingHandler = anrTrackingHandler
    @JvmStatic fun getConnectionTrackingHandler(): ConnectionTrackingHandler = connectionTrackingHandler

    @JvmStatic fun getNoRenderingHandler(): ScreenshotHandler = noRenderingHandler
    @JvmStatic fun getNativeHandler(): ScreenshotHandler = nativeHandler
    @JvmStatic fun getBlueprintHandler(): ScreenshotHandler = blueprintHandler
    @JvmStatic fun getIconBlueprintHandler(): ScreenshotHandler = iconBlueprintHandler
    @JvmStatic fun getWireframeHandler(): ScreenshotHandler = wireframeHandler
}
