package app.rules

import app.core.SessionRecorder
import app.image.display.RenderingModeGuard
import app.image.display.SdkPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which rendering mode setRenderingMode, disableRendering/restoreRendering and the check leave in force. */
@RunWith(RobolectricTestRunner::class)
class RenderingModeRulesTest {

    private val recorder = SessionRecorder()
    private val mode: String get() = SdkPreferences.getInternalRenderingMode()

    @Test
    fun setRenderingModeTakesNativeAndNoRenderingAloneRefusesWireframeAndDropsTheRest() {
        // What a check response left: the mode that applies while the app sets none.
        SdkPreferences.setServerInternalRenderingMode("blueprint")
        recorder.setRenderingMode("no_rendering", null)
        assertEquals("no_rendering", mode)
        // Wireframe is refused on this platform: the mode stays.
        recorder.setRenderingMode("wireframe", "icon_blueprint")
        assertEquals("no_rendering", mode)
        recorder.setRenderingMode("native", null)
        assertEquals("native", mode)

        // An option with native or no_rendering, or a mode only an option may name, leaves the app's mode.
        for ((renderingMode, option) in listOf("native" to "blueprint", "no_rendering" to "wireframe", "icon_blueprint" to null)) {
            recorder.setRenderingMode("native", null)
            recorder.setRenderingMode(renderingMode, option)
            assertEquals("native", mode)
        }
        SdkPreferences.setServerInternalRenderingMode(null)
        assertEquals("native", mode)
    }

    @Test
    fun disableRenderingPausesUntilRestoreRenderingBringsBackTheModeInForce() {
        recorder.setRenderingMode("native", null)
        recorder.restoreRendering()
        assertEquals("native", mode)
        assertFalse(recorder.isRenderingPaused())

        // The mode in force is the server's wireframe, which the app could not set itself.
        SdkPreferences.setInternalRenderingMode(null)
        SdkPreferences.setServerInternalRenderingMode("wireframe")
        recorder.disableRendering()
        recorder.disableRendering()
        assertTrue(recorder.isRenderingPaused())
        assertEquals("no_rendering", mode)
        recorder.restoreRendering()
        assertFalse(recorder.isRenderingPaused())
        assertEquals("wireframe", mode)
    }

    @Test
    fun onlyAnAccountThatMaySwitchKeepsTheAppsRestrictedModeAtTheCheck() {
        SdkPreferences.setServerInternalRenderingMode("no_rendering")
        for (restricted in listOf("wireframe", "blueprint", "icon_blueprint")) {
            SdkPreferences.setInternalRenderingMode(restricted)
            RenderingModeGuard.resetRestrictedRenderingMode(true)
            assertEquals(restricted, mode)
            RenderingModeGuard.resetRestrictedRenderingMode(false)
            assertEquals("no_rendering", mode)
        }
        SdkPreferences.setInternalRenderingMode("native")
        RenderingModeGuard.resetRestrictedRenderingMode(false)
        assertEquals("native", mode)
        // The server's own mode is never dropped.
        SdkPreferences.setInternalRenderingMode(null)
        SdkPreferences.setServerInternalRenderingMode("icon_blueprint")
        RenderingModeGuard.resetRestrictedRenderingMode(false)
        assertEquals("icon_blueprint", mode)
    }
}
