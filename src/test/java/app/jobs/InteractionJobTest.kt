/*
 * Drives one recorded session through a click that opens a popup, a tap on that popup, two focus
 * moves and a faked keyboard show and hide, then checks both the uploaded session record and the
 * Selector events the stub backend receives. The test waits for the init response before it
 * interacts, and pauses and stops the activity so the record gets uploaded. visibleHeight fakes
 * the keyboard by shrinking the default display's height; objects turns a JSONArray into a list of
 * its objects.
 */
package app.jobs

import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import java.io.File

/** Job 12: touches, clicks, focus and the keyboard go into the session record; clicks and focus also as selector events. */
@RunWith(RobolectricTestRunner::class)
class InteractionJobTest {

    @Test
    fun interactionsReachTheSessionRecordAndTheEvents() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            val activity = started.activity
            // Nothing is touched until the init response is in; the assertions below expect every
            // interaction inside the first uploaded record.
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            // The click opens a popup: the SDK hooks its touches once it is shown.
            val note = TextView(activity).apply { text = "Saved" }
            // The popup is 200 by 100 at offset (0, 0) with NO_GRAVITY, so its centre is (100,
            // 50), the second touch expected below.
            activity.button.setOnClickListener { PopupWindow(note, 200, 100).showAtLocation(activity.title, Gravity.NO_GRAVITY, 0, 0) }
            Sdk.tap(activity.button)
            Sdk.pump(100)
            Sdk.tap(note)
            // Without this, requestFocus in touch mode would not move focus to the title, and the
            // focus_start TextView entry would be missing.
            activity.title.isFocusableInTouchMode = true
            activity.title.requestFocus()
            // This pause is what the TextView's focus lasts, so the focus_exit duration checked
            // below must be at least 100 ms.
            Sdk.pump(100)
            activity.field.requestFocus()
            val root = activity.window.decorView
            // The full height is read first so the second call can restore it: half height reads
            // as keyboard shown and full height as hidden, giving show then hide.
            val height = root.height
            visibleHeight(root, height / 2)
            Sdk.pump(100)
            visibleHeight(root, height)
            Sdk.pump(100)

            // Ending the session sends the record; the wait allows up to 60 s for the upload to
            // arrive.
            started.controller.pause().stop()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
            val record = JSONObject(File(backend.requests("recording")[0], "event_data.txt").readText())

            // One finger each: the button's centre on screen, then the popup's (its window at the top-left).
            val at = IntArray(2).also { activity.button.getLocationOnScreen(it) }
            // Each multi_touches entry is one gesture; its touches are the fingers, reduced here
            // to (x, y) pairs.
            val touches = objects(record.getJSONArray("multi_touches")).map { objects(it.getJSONArray("touches")).map { p -> p.getInt("x") to p.getInt("y") } }
            assertEquals(listOf(listOf(at[0] + activity.button.width / 2 to at[1] + activity.button.height / 2), listOf(100 to 50)), touches)
            val selectors = objects(record.getJSONArray("selector_events"))
            // The list opens with focus_exit EditText, so the field already holds focus when the
            // test starts.
            assertEquals(listOf("click Button", "click TextView", "focus_exit EditText", "focus_start TextView", "focus_exit TextView", "focus_start EditText"),
                selectors.map { "${it.getString("type")} ${it.getString("viewName")}" })
            // Index 1 is the tap on the popup's TextView, whose frame is the popup's 200 px width.
            assertEquals(200, selectors[1].getJSONObject("viewFrame").getInt("w"))
            // Index 4 is focus_exit TextView; its duration spans the 100 ms pump plus whatever
            // time the pumps take.
            assertTrue(selectors[4].getLong("duration") in 100..60_000)
            assertEquals(listOf("show", "hide"), objects(record.getJSONArray("keyboard_events")).map { it.getString("type") })

            // Selector events arrive apart from the recording, so they are awaited on their own;
            // both focus_start and focus_exit appear as type focus.
            assertTrue(Sdk.pumpUntil(60_000) { backend.events().count { it.getString("name") == "Selector" } == 6 })
            assertEquals(listOf("click Button", "click TextView", "focus EditText", "focus TextView", "focus TextView", "focus EditText"),
                backend.events().filter { it.getString("name") == "Selector" }.map { "${it.getString("type")} ${it.getString("value")}" })
        }
    }

    /** Sets the window's visible height (a shown soft keyboard shrinks it) and lays out again. */
    private fun visibleHeight(view: View, height: Int) {
        // Shrinking the shadow display stands in for a keyboard; requestLayout makes the change
        // visible on the next layout pass.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height)
        view.requestLayout()
    }

    /**
     * An empty array gives an empty list.
     */
    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
}
