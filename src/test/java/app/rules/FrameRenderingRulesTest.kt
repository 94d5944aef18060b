package app.rules

import android.graphics.Bitmap
import app.capture.overlay.SensitiveViewMasker
import app.capture.overlay.Size
import app.core.services.ServiceLocator
import app.image.display.SdkPreferences
import app.render.highlight.ScreenshotHandler
import app.testing.TestActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.ref.WeakReference
import android.view.View

@RunWith(RobolectricTestRunner::class)
class FrameRenderingRulesTest {
    @Test
    fun explore() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val roots = ServiceLocator.getViewRootProvider().getViewRootsToCapture(activity)
        println("roots=${roots.size} ${roots.map { it.bounds }}  field=${activity.field.left},${activity.field.top},${activity.field.width}x${activity.field.height}")
        val size = SensitiveViewMasker.calculateViewRootsSize(roots)
        for (mode in listOf("no_rendering", "native", "blueprint", "icon_blueprint", "wireframe")) {
            SdkPreferences.setInternalRenderingMode(mode)
            val h = ScreenshotHandler.createHandler()
            val bmp = h.render(roots, size, Size(size.width, size.height), BooleanArray(roots.size) { true },
                mutableListOf<WeakReference<View>>(), mutableListOf(), ServiceLocator.getRecordingController().getBlacklistedClasses())
            File("/tmp/t3-$mode.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("$mode ${h.javaClass.simpleName} ${bmp.width}x${bmp.height}")
        }
    }
}
