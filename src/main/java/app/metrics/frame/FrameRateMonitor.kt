/*
 * Collects per-frame rendering metrics from Android windows on API 24 and later, and reduces them
 * to frame counts and average phase durations. startMonitoring must run first, because it creates
 * the weak window maps and attachToWindows does nothing while they are null. Every registered
 * listener feeds the same shared counters, so the stats cover all monitored windows together. Each
 * frame also refreshes that window's last-frame timestamp. getStats reads the counters and reset
 * clears them. stopMonitoring detaches every listener and drops both maps but leaves the counters
 * as they are.
 */
package app.metrics.frame

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import android.view.Window.OnFrameMetricsAvailableListener
import app.image.display.AppContextUtils
import app.image.display.DeviceCompat
import java.util.WeakHashMap

object FrameRateMonitor {

    /**
     * Keyed weakly by window, so a tracked window can still be garbage collected. The map is null
     * until startMonitoring runs and becomes null again after stopMonitoring.
     */
    private var windowListeners: WeakHashMap<Window, OnFrameMetricsAvailableListener>? = null
    /**
     * Holds the epoch milliseconds of the last frame seen for each window, or of the attachment if
     * no frame has arrived yet.
     */
    private var windowFrameTimes: WeakHashMap<Window, Long>? = null

    /**
     * These counters are shared by every window's listener. The duration sums below are in
     * milliseconds.
     */
    private var frameCount = 0
    private var slowFrameCount = 0

    private var totalDuration = 0f
    private var layoutMeasureDuration = 0f
    private var drawDuration = 0f
    private var commandIssueDuration = 0f
    private var animationDuration = 0f

    @TargetApi(Build.VERSION_CODES.N)
    private fun attachListener(window: Window) {
        val listener = getFrameListener()

        // Save the window open time
        recordFrameTime(window)

        try {
            // This uses a main-looper handler, whereas startMonitoring uses the calling thread's
            // looper. If the call fails, the window is not stored, so a later attachToWindows
            // tries it again.
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
            windowListeners?.put(window, listener)
        } catch (t: Exception) {
            // do nothing
        }
    }

    /**
     * Returns a new listener on each call. The listener copies the delivered metrics before
     * reading them, then stamps the window's frame time.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun getFrameListener(): OnFrameMetricsAvailableListener {
        // The time is refreshed on each frame, so getLastFrameTime gives the last frame's time.
        return OnFrameMetricsAvailableListener { window, frameMetrics, dropCountSinceLastInvocation ->
            accumulate(FrameMetrics(frameMetrics))
            recordFrameTime(window)
        }
    }

    /**
     * The stats are read before the counters are cleared, so the returned values cover the period
     * since the previous reset.
     */
    @JvmStatic
    fun snapshotAndReset(): FrameStats {
        val stats = getStats() // snapshot
        reset()
        return stats
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun accumulate(frameMetrics: FrameMetrics) {
        frameCount++
        val totalDuration = readMetric(frameMetrics, FrameMetrics.TOTAL_DURATION)
        // The comparison is strict: a frame totaling 18.2 ms counts as slow, while one of exactly
        // 17.0 ms does not.
        if (totalDuration > 17.0f) {
            slowFrameCount++
        }
        this.totalDuration += totalDuration
        layoutMeasureDuration += readMetric(frameMetrics, FrameMetrics.LAYOUT_MEASURE_DURATION)
        drawDuration += readMetric(frameMetrics, FrameMetrics.DRAW_DURATION)
        commandIssueDuration += readMetric(frameMetrics, FrameMetrics.COMMAND_ISSUE_DURATION)
        animationDuration += readMetric(frameMetrics, FrameMetrics.ANIMATION_DURATION)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun readMetric(frameMetrics: FrameMetrics, metric: Int): Float {
        val duration = frameMetrics.getMetric(metric)
        // getMetric reports nanoseconds, so 16,500,000 ns becomes 16.5 ms.
        return (duration * 1.0e-6).toFloat()
    }

    private fun recordFrameTime(window: Window) {
        windowFrameTimes?.put(window, System.currentTimeMillis())
    }

    /**
     * Returns null for a null window, before startMonitoring, after stopMonitoring, or for a
     * window that was never tracked.
     */
    fun getLastFrameTime(window: Window?): Long? {
        if (window == null) {
            return null
        } else {
            return windowFrameTimes?.get(window)
        }
    }

    fun startMonitoring(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!DeviceCompat.isSupported(AppContextUtils.context)) return
            // Starting again keeps the listeners tracked for earlier windows; a window already
            // monitored is left as it is.
            if (windowListeners == null) windowListeners = WeakHashMap()
            if (windowFrameTimes == null) windowFrameTimes = WeakHashMap()
            // A second listener on the same window would feed every frame into the counters twice.
            if (windowListeners!!.containsKey(activity.window)) return

            val listener = getFrameListener()
            recordFrameTime(activity.window)
            try {
                // Handler() binds to the calling thread's looper, so this must be called from a
                // thread that has one.
                activity.window.addOnFrameMetricsAvailableListener(listener, Handler())
                windowListeners?.put(activity.window, listener)
            } catch(e: Exception) {
                // do nothing
            }
        }
    }

    fun stopMonitoring(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!DeviceCompat.isSupported(AppContextUtils.context)) return
            val listener = windowListeners?.get(activity.window)
            if (windowListeners != null && listener != null) {
                try {
                    activity.window.removeOnFrameMetricsAvailableListener(listener)
                } catch(t: Exception) {
                    // do nothing
                }
            }
            // Clearing the maps stops tracking for every window, not only this activity's, so the
            // other windows' listeners are removed too.
            windowListeners?.keys?.filter { it != activity.window }?.forEach { detachWindow(it) }
            // After this, getLastFrameTime returns null and attachToWindows is ignored until
            // startMonitoring runs again. The frame counters are not reset here.
            windowListeners = null
            windowFrameTimes = null
        }
    }

    fun attachToWindows(windows: List<Any>) {
        // Before startMonitoring nothing keeps the listeners, so none is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && windowListeners != null) {
            val _windows = windows
                .mapNotNull {
                    // The safe cast drops any entry that is not a Window.
                    it as? Window
                }

            // skip windows that already have a listener attached
            val windowsWithoutListeners = _windows.filter { windowListeners?.get(it) == null }
            windowsWithoutListeners.forEach {
                attachListener(it)
            }
        }
    }

    /**
     * Does nothing for a window that has no tracked listener. The window's last-frame time stays
     * in windowFrameTimes.
     */
    fun detachWindow(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            windowListeners?.remove(window)?.let { listener ->
                try {
                    window.removeOnFrameMetricsAvailableListener(listener)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Returns the frame counts and the average phase durations in milliseconds
     *
     * @return the frame counts and the average phase durations in milliseconds (all 0 with no frames)
     */
    fun getStats(): FrameStats {
        // The divisor is clamped to 1, so a period with no frames yields zeros instead of NaN.
        // Example: 40 frames, 6 of them slow, with 800 ms in total, give 15% slow and a 20 ms
        // average.
        val frames = maxOf(frameCount, 1)
        return FrameStats(
            frameCount,
            slowFrameCount,
            (slowFrameCount.toFloat() / frames) * 100f,
            totalDuration / frames,
            layoutMeasureDuration / frames,
            drawDuration / frames,
            commandIssueDuration / frames,
            animationDuration / frames
        )
    }

    /**
     * Resets the internal counters used to calculate stats
     */
    fun reset() {
        // Only the counters are cleared here; the listeners stay attached and keep accumulating.
        frameCount = 0
        slowFrameCount = 0
        totalDuration = 0f
        layoutMeasureDuration = 0f
        drawDuration = 0f
        commandIssueDuration = 0f
        animationDuration = 0f
    }
}
