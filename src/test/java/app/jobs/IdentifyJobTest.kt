package app.jobs

import android.os.Bundle
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 9: identify is stored, sent once the check response gives a vid and API consent, and re-sent for a new user. */
@RunWith(RobolectricTestRunner::class)
class IdentifyJobTest {

    @Test
    fun identifyIsSentAfterTheCheckAndAgainWhenTheUserChanges() {
        StubBackend().use { backend ->
            // Before the check response there is no vid and no consent: the user is only stored.
            val recorder = Sdk.start(backend) { it.identify("user-42", "{\"name\":\"Ann\"}") }.recorder
            assertTrue(Sdk.pumpUntil { SdkPreferences.isIdentifyAlreadyDone() })
            // The stored user reaches the backend in the first check body as uid.
            val check = backend.bodies("check").first()
            assertEquals("user-42", check.getString("uid"))

            // With no change of user and props nothing is sent, so exactly two identify requests
            // are expected.
            recorder.identify("user-42", "{\"name\":\"Ann\"}")   // same user and props: not sent again
            recorder.identify("user-7", Bundle().apply { putString("name", "Bo") })
            assertTrue(Sdk.pumpUntil { backend.requests("identify").size >= 2 && SdkPreferences.isIdentifyAlreadyDone() })
            // Pumping a while longer lets a third, repeated send arrive before the list is read.
            Sdk.pump(500)

            val sent = backend.bodies("identify")
            assertEquals(listOf("user-42", "user-7"), sent.map { it.getString("uid") })
            assertEquals(listOf("{\"name\":\"Ann\"}", "{\"name\":\"Bo\"}"), sent.map { it.getString("user_props") })
            val vid = JSONObject(File(backend.requests("check").first(), "response.json").readText()).getString("vid")
            assertTrue(sent.all { it.getString("vid") == vid })

            // No property text is a user without properties.
            recorder.identify("user-9", null as String?)
            assertEquals("user-9", SdkPreferences.getSessionCustomUserId())
        }
    }
}
