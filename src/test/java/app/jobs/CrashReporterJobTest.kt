/*
 * Checks that the session's play URL reaches the Crashlytics values only after
 * setRecordingEnabled(true). The test waits until an init response and frames exist. It then
 * confirms nothing was handed over while more frames were captured, enables recording, and waits
 * for the URL taken from the init response.
 */
package app.jobs

import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import com.crashlytics.android.Crashlytics
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 18: once setRecordingEnabled(true), captured frames hand the session URL to the host's crash reporter. */
@RunWith(RobolectricTestRunner::class)
class CrashReporterJobTest {

    @Test
    fun sessionUrlGoesToTheCrashReporterOnlyWhenEnabled() {
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend).recorder
            val session = ServiceLocator.getRecordingController().getSessionName()
            val frames = FileStorage.getVideoDir(false, false, session, "0")
            fun frameCount() = frames.list()?.count { it.endsWith(".jpg") } ?: 0
            // The check only means something once both a saved init response with a playUrl and at
            // least one frame exist.
            assertTrue(Sdk.pumpUntil { SdkPreferences.getSdkInitResponse()?.playUrl != null && frameCount() > 0 })
            val seen = frameCount()
            // Two further frames give the capture path its chance to hand the URL over, so an
            // empty store afterwards shows that it did not while disabled.
            assertTrue(Sdk.pumpUntil { frameCount() >= seen + 2 })
            assertTrue("not enabled: nothing handed over", Crashlytics.getValues().isEmpty())

            recorder.setRecordingEnabled(true)
            // The expected URL is read from the stub backend's recorded init response, not from
            // the saved preferences.
            val playUrl = JSONObject(File(backend.requests("init")[0], "response.json").readText()).getString("playUrl")
            assertTrue(Sdk.pumpUntil { Crashlytics.getValues().values.contains(playUrl) })
        }
    }
}
