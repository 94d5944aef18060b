/*
 * Sets a referrer before the SDK starts, waits until the update request is sent and the force flag
 * is cleared, stops recording and checks the update's body. It then checks that the update came
 * before every events or recording upload, reading the stub's request folder names as arrival
 * order.
 */
package app.jobs

import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 17: a forced referrer goes to the backend once, ahead of the uploads that follow it. */
@RunWith(RobolectricTestRunner::class)
class ReferrerJobTest {

    @Test
    fun forcedReferrerIsSentOnceBeforeTheUploads() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend) { SdkPreferences.setReferrer("https://ads.example/spring", "store") }
            // Both conditions are needed: the request alone does not show that the flag was reset.
            assertTrue(Sdk.pumpUntil { backend.requests("update").isNotEmpty() && !SdkPreferences.isReferrerUpdateForce() })
            // The extra second leaves room for a repeated update, which single() below would
            // reject.
            Sdk.pump(1_000)
            started.recorder.stopRecording()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").isNotEmpty() })

            val update = backend.requests("update").single()
            val body = JSONObject(File(update, "body.json").readText())
            assertEquals("https://ads.example/spring", body.getString("referer"))
            assertEquals("store", body.getString("referer_source"))
            assertEquals(SdkPreferences.getSettingVid(), body.getString("vid"))
            assertEquals(SdkPreferences.getSdkInitResponse()!!.sid, body.getString("sid"))
            val uploads = backend.requests("events") + backend.requests("recording")
            // Each upload folder name must sort after the update's, meaning it arrived later.
            assertTrue(uploads.isNotEmpty() && uploads.all { it.name > update.name })
            assertFalse(SdkPreferences.isReferrerUpdateForce())
        }
    }
}
