package app.testing

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.core.SessionRecorder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A host app's screen: a title, a text field and a button. */
class TestActivity : Activity() {
    lateinit var title: TextView
    lateinit var field: EditText
    lateinit var button: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = TextView(this).apply { text = "Checkout"; textSize = 24f }
        field = EditText(this).apply { setText("4111 1111 1111 1111") }
        button = Button(this).apply { text = "Pay"; setOnClickListener { } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title); addView(field); addView(button)
        })
    }
}

class SecondTestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Thank you" })
    }
}

/** Drives the SDK the way a host app does, under Robolectric, with the main looper kept running. */
object Sdk {
    class Started(val recorder: SessionRecorder, val controller: ActivityController<TestActivity>) {
        val activity: TestActivity get() = controller.get()
    }

    /** Points the SDK at the backend, shows a TestActivity, sets a SessionRecorder up on it and starts recording. */
    fun start(backend: StubBackend, key: String = "test-key", framerate: Int? = 2, renderingMode: String? = null,
              beforeStart: (SessionRecorder) -> Unit = {}): Started {
        System.setProperty("sdk.server.url.0", backend.url)
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val recorder = SessionRecorder()
        recorder.setup(key, controller.get(), false, framerate, renderingMode, null)
        beforeStart(recorder)
        recorder.startRecording()
        return Started(recorder, controller)
    }

    /** Runs the main looper for the given time, so the SDK's threads and callbacks move on. */
    fun pump(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) idleOnce()
    }

    /** Runs the main looper until the condition holds; false when it did not within the timeout. */
    fun pumpUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            idleOnce()
        }
        return condition()
    }

    private fun idleOnce() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    fun tap(view: View) {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        touch(view.rootView, at[0] + view.width / 2f, at[1] + view.height / 2f)
    }

    fun touch(root: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        idleOnce()
    }
}
