package app.rules

import app.core.services.ServiceLocator
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A check response that does not allow recording switches the session's capture off. */
@RunWith(RobolectricTestRunner::class)
class RecordingAllowedRulesTest {

    @Test
    fun aCheckThatDisallowsRecordingStopsTheCapture() {
        StubBackend("--recording", "false").use { backend ->
            Sdk.start(backend)
            assertTrue(ServiceLocator.getVideoRecorder().hasActiveCaptures())
            assertTrue(Sdk.pumpUntil { SdkPreferences.getRecordingSettings() != null })
            assertFalse(ServiceLocator.getVideoRecorder().hasActiveCaptures())
        }
    }
}
