package app.rules

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import api.request.CheckResponse
import app.capture.overlay.SensitiveViewMasker
import app.capture.overlay.Size
import app.core.SessionRecorder
import app.core.services.ServiceLocator
import app.image.display.SdkPreferences
import app.render.highlight.ScreenshotHandler
import app.testing.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What each rendering mode's handler draws from the windows of a real activity, and what it masks. */
@RunWith(RobolectricTestRunner::class)
class FrameRenderingRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and recorder.
     */
    private val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    private val recorder = SessionRecorder()
    /**
     * Blueprint frames are expected to be filled with this colour wherever no outline or icon is
     * drawn.
     */
    private val fill = Color.rgb(0x1F, 0x3A, 0x5C)

    @Test
    fun eachRenderingModeDrawsItsOwnFrame() {
        // no_rendering draws nothing but white.
        assertTrue(pixels(frame("no_rendering")).all { it == Color.WHITE })

        val blueprint = frame("blueprint")
        // This area starts 10 px under the button, where the layout has no views, so blueprint
        // shows only fill there.
        val below = Rect(10, rect(activity.button).bottom + 10, 310, 460)
        assertTrue(pixels(blueprint, below).all { it == fill })
        val button = rect(activity.button)
        // 5 px inside the button's left edge is fill, while the edge itself is bluer: the button
        // is drawn as an outline.
        assertEquals(fill, blueprint.getPixel(button.left + 5, button.centerY()))
        assertTrue(Color.blue(blueprint.getPixel(button.left, button.centerY())) > Color.blue(fill))
        assertFalse(pixels(blueprint).any { it == Color.WHITE })
        // Icons in white over the supported views only.
        val icons = frame("icon_blueprint")
        // White icon pixels appear inside the button but never in the empty area.
        assertTrue(pixels(icons, button).any { it == Color.WHITE })
        assertTrue(pixels(icons, below).all { it == fill })

        // Wireframe: the window's background, each text line a single bar without its characters.
        val wireframe = frame("wireframe")
        val native = frame("native")
        // (160, 400) is below every view, so both frames show the window background there.
        assertEquals(native.getPixel(160, 400), wireframe.getPixel(160, 400))
        // One dark run per row means the text line is a single bar. Native text shows more than 2
        // runs, one per glyph group.
        assertEquals(1, maxInkRuns(wireframe, rect(activity.title)))
        assertTrue(maxInkRuns(native, rect(activity.title)) > 2)

        // An unknown mode has no handler; a recording the server marks sensitive is blank in any mode.
        SdkPreferences.setInternalRenderingMode("unknown")
        // createHandler fails for a mode it has no handler for.
        assertTrue(runCatching { ScreenshotHandler.createHandler() }.isFailure)
        // The third RecordingSettings argument is the sensitive flag.
        fun sensitive(on: Boolean) = SdkPreferences.saveCheckResponse(CheckResponse(null, CheckResponse.RecordingSettings(true, "", on),
            null, CheckResponse.SDKOptions("g", 2, 0, 0, 0, true, false, true, null), CheckResponse.Consent()))
        sensitive(true)
        try {
            assertTrue(pixels(frame("native")).all { it == Color.WHITE })
        } finally {
            // Cleared in `finally` so the flag never outlasts this check, even when the assertion
            // fails.
            sensitive(false)
        }
    }

    @Test
    fun nativeFramesShowTheRealViewsWithTheExcludedOnesInTheWireframeColour() {
        // Red makes masked areas readable as all-red.
        recorder.setWireframeColor(Color.RED)
        recorder.addExcludedView(activity.title)
        // The field is masked although only the title was excluded.
        var frame = frame("native", masks = true)
        // 320x470 is the window size this setup gives. Outside the masked rects, every frame pixel
        // must equal a plain draw of the decor view.
        val direct = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).also { activity.window.decorView.draw(Canvas(it)) }
        val masked = listOf(activity.title, activity.field).map { rect(it) }
        listOf(activity.title, activity.field).forEach { assertTrue(masked(frame, it)) }
        for (y in 0 until 470) for (x in 0 until 320) {
            if (masked.none { it.contains(x, y) }) assertEquals(direct.getPixel(x, y), frame.getPixel(x, y))
        }

        // An included view beats its excluded class, a removed view shows again, an added class is
        // masked, and a class let in is not.
        recorder.addIncludedView(activity.field)
        recorder.removeExcludedView(activity.title)
        recorder.addExcludedClass(Button::class.java)
        frame = frame("native", masks = true)
        // The title shows again, the included field beats its default mask, and the button's
        // excluded class masks it.
        assertEquals(listOf(false, false, true), listOf(activity.title, activity.field, activity.button).map { masked(frame, it) })
        recorder.addIncludedClass(Button::class.java)
        // An included class beats the same class excluded.
        assertFalse(masked(frame("native", masks = true), activity.button))

        // A dialog's excluded view is covered where the dialog shows it, over the activity.
        val field = EditText(activity).apply { setText("secret") }
        AlertDialog.Builder(activity).setView(field).show()
        // Idling for 1 s lets the dialog's window attach and lay out before it is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(masked(frame("native", masks = true), field))
    }

    @Test
    fun wireframeDrawablesTakeTheirOwnSizeAndTheViewsKeepTheirs() {
        // A check box's button, placed at its own size though the box was never drawn.
        val box = CheckBox(activity).apply { buttonDrawable = GradientDrawable().apply { setColor(Color.RED); setSize(30, 30) } }
        (activity.title.parent as ViewGroup).addView(box)
        shadowOf(Looper.getMainLooper()).idle()
        // A vector background, drawn once at the title's size.
        activity.title.background = activity.getDrawable(android.R.drawable.ic_info)
        // Drawing once gives the vector background the title's size as bounds. The wireframe must
        // leave those bounds unchanged.
        activity.title.draw(Canvas(Bitmap.createBitmap(activity.title.width, activity.title.height, Bitmap.Config.ARGB_8888)))
        val frame = frame("wireframe")
        assertEquals(Color.RED, frame.getPixel(rect(box).left + 15, rect(box).centerY()))
        assertEquals(Rect(0, 0, activity.title.width, activity.title.height), activity.title.background.bounds)
    }

    /**
     * The activity's windows drawn by the mode's handler at their own size, as the recorder asks
     * for them: with the app's excluded and included views and classes, or (masks = false) none.
     */
    private fun frame(mode: String, masks: Boolean = false): Bitmap {
        // Set before createHandler, which picks its handler from this mode.
        SdkPreferences.setInternalRenderingMode(mode)
        val lists = ServiceLocator.getRecordingController()
        val roots = ServiceLocator.getViewRootProvider().getViewRootsToCapture(activity)
        val size = SensitiveViewMasker.calculateViewRootsSize(roots)
        return ScreenshotHandler.createHandler().render(roots, size, Size(size.width, size.height), BooleanArray(roots.size) { true },
            if (masks) lists.getBlacklistedViews() else ArrayList(), if (masks) lists.getWhitelistedViews() else ArrayList(),
            if (masks) lists.getBlacklistedClasses() else emptyList())
    }

    private fun rect(view: View): Rect {
        // The rect is in screen coordinates, which are the frame's pixel coordinates in these
        // checks.
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        return Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
    }

    /**
     * An empty rect never counts as masked.
     */
    private fun masked(frame: Bitmap, view: View) = pixels(frame, rect(view)).let { it.isNotEmpty() && it.all { p -> p == Color.RED } }

    private fun pixels(frame: Bitmap, r: Rect = Rect(0, 0, frame.width, frame.height)): List<Int> =
        (r.top until r.bottom).flatMap { y -> (r.left until r.right).map { x -> frame.getPixel(x, y) } }

    /** The most separate runs of dark pixels ("ink") on any one row of the rect. */
    private fun maxInkRuns(frame: Bitmap, r: Rect): Int = (r.top until r.bottom).maxOf { y ->
        val ink = (r.left until r.right).map { x -> frame.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) } < 450 }
        // This counts run starts: dark pixels whose left neighbour is not dark. For example,
        // light, dark, dark, light, dark gives 2.
        ink.indices.count { ink[it] && (it == 0 || !ink[it - 1]) }
    }
}
