package app.core.analytics.video.handlers

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import app.capture.orientation.Orientation
import app.capture.overlay.ActivityNameResolver
import app.capture.overlay.SelectorOverlay
import app.core.ViewState
import app.core.services.ServiceLocator
import app.core.util.ActivityProvider
import app.image.display.AppContextUtils
import app.image.display.Logger
import app.image.display.ReflectionHelper
import app.image.display.ScreenUtils
import app.keyboard.KeyboardVisibilityMonitor
import app.metrics.frame.FrameRateMonitor
import app.recording.core.session.RecordingController
import app.render.highlight.ViewRootProvider.ViewRoot
import app.replay.session.events.KeyboardEvent
import app.replay.session.events.MultiTouchEvent
import app.replay.session.events.TimedPoint
import touch.gesture.GestureHost
import touch.gesture.WindowTouchHook
import touch.gesture.popup.PopupTouchHook
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the app's activities through its lifecycle callbacks and, while the tracking flag is on,
 * drives the session from them: a session starts on a resumed activity when none is open, screens,
 * fragments, orientation, touches, clicks, focus and the keyboard are logged, capture follows the
 * resumed screen, and the session closes when no activity is left started.
 */
class ScreenLifecycleHandler {
    private val TAG = ScreenLifecycleHandler::class.java.simpleName

    /**
     * Shared through trackingFlag(), so it can be set from outside this class.
     */
    private val tracking = AtomicBoolean(false)

    /**
     * The real display size in the current orientation, known from the first attached or resumed
     * activity on.
     */
    var displaySize: Point? = null
        private set

    private var application: Application? = null

    /**
     * Weak keys: destroyed activities drop out even if their stop was never seen.
     */
    private val startedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    // The activity whose resume has been handled for the session; null once it is paused.
    private var resumedActivity: WeakReference<Activity>? = null

    private var windowTouchHook: WindowTouchHook? = null

    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    private var lastOrientation: Int? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private val recordingController: RecordingController
        get() = ServiceLocator.getRecordingController()

    /**
     * Returns the live flag, not a copy; setting it changes how the next callbacks are handled.
     */
    fun trackingFlag(): AtomicBoolean = tracking

    fun attach(activity: Activity) {
        // Registers first, so every later lifecycle callback reaches this handler.
        register(activity.application)
        ActivityProvider.Current.activity = activity
        // The given activity is counted as started, because its own start may have come before the
        // callbacks were registered.
        startedActivities.add(activity)
        ScreenUtils.cacheRealSize(activity)
        updateDisplaySize(activity)
        registerFragmentCallbacks(activity)
        // Its resume callback may already have passed, so the session starts here when tracking is
        // on.
        if (tracking.get()) onResumed(activity)
    }

    /**
     * With no activity known (setup from Application.onCreate), no activity is kept and the first
     * one comes through the app's callbacks.
     */
    fun detach() {
        ActivityProvider.Current.activity = null
        AppContextUtils.application?.let { register(it) }
    }

    fun startRecording() {
        tracking.set(true)
        // Only an activity that is still started gets a session; otherwise the next resume starts
        // one.
        ActivityProvider.Current.activity?.takeIf { startedActivities.contains(it) }?.let { onResumed(it) }
    }

    fun stopRecording() {
        // Pausing first logs STOP and removes the hooks before the session closes.
        resumedActivity?.get()?.let { onPaused(it) }
        tracking.set(false)
        closeSession(CLOSE_REASON_STOP)
    }

    /**
     * Called when the session has closed: the resumed activity is unhooked and forgotten, so the
     * next session starts on the next resume. The app-level callbacks stay registered.
     */
    fun release() {
        // Unhooks before forgetting the activity; after that the hooks could no longer be reached
        // to remove them.
        resumedActivity?.get()?.let { unhook(it) }
        resumedActivity = null
    }

    /**
     * Hooks the touches of every popup among the given roots; a popup already hooked is left as is.
     */
    private fun hookPopups(viewRoots: List<ViewRoot>) {
        viewRoots.forEach { viewRoot ->
            ReflectionHelper.getFieldValueByClassCondition(viewRoot.view, POPUP_ROOT_CLASSES, POPUP_OUTER_FIELDS, PopupWindow::class.java)
                ?.let { PopupTouchHook(it).attach(TouchReporter(viewRoot.view), NO_ATTACHMENT) }
        }
    }

    private fun register(app: Application) {
        // Only the first application registers, since registering twice would double every
        // callback.
        if (application != null) return
        application = app
        app.registerActivityLifecycleCallbacks(activityCallbacks)
        app.registerComponentCallbacks(componentCallbacks)
    }

    private fun registerFragmentCallbacks(activity: Activity) {
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
    }

    private fun onResumed(activity: Activity) {
        // A second resume of the same activity, from attach or startRecording followed by the
        // callback, does nothing.
        if (resumedActivity?.get() === activity) return
        resumedActivity = WeakReference(activity)

        ScreenUtils.cacheRealSize(activity)
        updateDisplaySize(activity)
        // The session has to exist before the activity is reported to it.
        recordingController.startSession()
        // The session logs the activity's "start" view itself here.
        recordingController.onActivityResumed(activity)
        // On the first call this only stores the orientation.
        checkOrientation(activity, activity.resources.configuration.orientation)

        val videoRecorder = ServiceLocator.getVideoRecorder()
        videoRecorder.setScreenName(ActivityNameResolver.resolveName(activity))
        videoRecorder.startNewRecording(false)

        // Hooks go on last, so no touch reaches the session before the screen is logged.
        hook(activity)
    }

    private fun onPaused(activity: Activity) {
        // The pause of an activity whose resume was not handled is ignored.
        if (resumedActivity?.get() !== activity) return
        resumedActivity = null

        recordingController.onActivityPaused(activity)
        recordingController.logActivityState(activity, ViewState.STOP)
        unhook(activity)
    }

    private fun hook(activity: Activity) {
        KeyboardVisibilityMonitor.register(activity) { type, frame ->
            recordingController.logKeyboardEvent(KeyboardEvent(type, frame))
        }
        FrameRateMonitor.startMonitoring(activity)

        val weakActivity = WeakReference(activity)
        // Holds the activity weakly, so the listener does not keep it alive.
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            oldFocus?.let { SelectorOverlay.createFocusExitEvent(it, weakActivity) }
                ?.let { recordingController.addFocusLostSelector(it) }
            newFocus?.let { SelectorOverlay.createFocusStartEvent(it, weakActivity) }
                ?.let { recordingController.addFocusGainSelector(it) }
        }
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
        focusListener = listener

        val touchHook = WindowTouchHook(activity.window)
        touchHook.attach(TouchReporter(activity.window.decorView), NO_ATTACHMENT)
        windowTouchHook = touchHook

        // Popups that are already open at resume get hooked as well.
        hookPopups(ServiceLocator.getViewRootProvider().getViewRootsToCapture(activity))
    }

    private fun unhook(activity: Activity) {
        KeyboardVisibilityMonitor.unregister(activity)
        FrameRateMonitor.stopMonitoring(activity)
        focusListener?.let { activity.window.decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        focusListener = null
        windowTouchHook?.detach()
        windowTouchHook = null
    }

    private fun closeSession(reason: String) {
        // hasSession() tells whether a session is live; closing none would throw.
        if (recordingController.hasSession()) {
            Logger.log(-1, TAG, "Closing session: reason=[$reason]")
            recordingController.closeSession(reason)
        }
    }

    private fun updateDisplaySize(activity: Activity) {
        // getRealSize includes the system bars. For example, 1080x2340 in portrait becomes
        // 2340x1080 in landscape.
        displaySize = Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }
    }

    /**
     * The first orientation seen is only remembered: the session reads the display rotation itself
     * when the activity starts.
     */
    private fun checkOrientation(activity: Activity, configOrientation: Int) {
        val previous = lastOrientation
        lastOrientation = configOrientation
        if (previous == null || previous == configOrientation) return

        updateDisplaySize(activity)
        val orientation = when {
            // Every orientation other than landscape, including undefined, is logged as portrait.
            configOrientation != Configuration.ORIENTATION_LANDSCAPE -> Orientation.PORTRAIT
            // Every rotation other than 270 in landscape, ROTATION_180 included, is logged as
            // LANDSCAPE_90.
            activity.windowManager.defaultDisplay.rotation == Surface.ROTATION_270 -> Orientation.LANDSCAPE_270
            else -> Orientation.LANDSCAPE_90
        }
        recordingController.onOrientationChanged(activity, orientation)
    }

    /**
     * Reports a window's or a popup's gestures to the session; a tap is also looked up as a click
     * on the view under it.
     */
    private inner class TouchReporter(private val rootView: View) : GestureHost.TouchCallback {
        override fun onTap(event: MultiTouchEvent) {
            recordingController.logMultitouch(event)
            // Only the first touch point is looked up as a click.
            event.touches.firstOrNull()
                ?.let { SelectorOverlay.createClickEvent(resumedActivity, rootView, TimedPoint(it.x, it.y)) }
                ?.let { recordingController.addClickSelector(it) }
            // A popup that the tap opens is hooked once the click has run and the popup has been
            // laid out: the first post runs after the click, the second after the layout pass it
            // scheduled.
            mainHandler.post {
                mainHandler.post {
                    resumedActivity?.get()?.let { hookPopups(ServiceLocator.getViewRootProvider().getViewRootsToCapture(it)) }
                }
            }
        }

        override fun onScroll(event: MultiTouchEvent) = recordingController.logMultitouch(event)

        override fun onPointerDown(event: MultiTouchEvent) = recordingController.logMultitouch(event)

        override fun onPointerUp(event: MultiTouchEvent) = recordingController.logMultitouch(event)
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Passing true also reports fragments nested inside other fragments.
            registerFragmentCallbacks(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivities.add(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            // Kept up to date even while not tracking, so startRecording can find the current
            // activity.
            ActivityProvider.Current.activity = activity
            if (tracking.get()) onResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Runs even while not tracking; it does nothing unless this activity's resume was
            // handled.
            onPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities.remove(activity)
            // A configuration change stops the activity only to start its new instance.
            if (startedActivities.isEmpty() && !activity.isChangingConfigurations && tracking.get()) {
                closeSession(CLOSE_REASON_BACKGROUND)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    private val componentCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            // Only a handled resumed activity is checked, and its orientation comes from the new
            // configuration.
            resumedActivity?.get()?.let { checkOrientation(it, newConfig.orientation) }
        }

        override fun onLowMemory() {}
    }

    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            // Fragment states are logged only while tracking is on.
            if (tracking.get()) recordingController.logFragmentState(f, ViewState.START)
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (tracking.get()) recordingController.logFragmentState(f, ViewState.STOP)
        }
    }

    companion object {
        const val CLOSE_REASON_BACKGROUND = "background"
        const val CLOSE_REASON_STOP = "stop"

        // A popup's root view is an inner class of PopupWindow (PopupDecorView, before API 23
        // PopupViewContainer); its outer instance is the PopupWindow.
        private val POPUP_ROOT_CLASSES = listOf("android.widget.PopupWindow\$PopupDecorView", "android.widget.PopupWindow\$PopupViewContainer")
        private val POPUP_OUTER_FIELDS = listOf("this\$0", "this\$0")

        /**
         * The hooks need an attachment callback; this one does nothing.
         */
        private val NO_ATTACHMENT = object : GestureHost.AttachmentCallback() {}
    }
}
