/*
 * Starts the SDK against a stub backend with consent and network-recording flags, then checks the
 * check and init exchanges. It covers the check body, the settings saved from the check response,
 * the init request's query and body, and the ids saved from the init response. Finally it confirms
 * that the recording controller and the session's config folder hold the same responses.
 */
package app.jobs

import api.request.CheckResponse
import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 2: the first activity starts a session; check saves the project's settings, init the session's ids. */
@RunWith(RobolectricTestRunner::class)
class HandshakeJobTest {

    @Test
    fun checkThenInitSaveSettingsAndSessionIds() {
        StubBackend("--consent", "ip,forms", "--record-network", "true").use { backend ->
            Sdk.start(backend, key = "handshake-key") {
                // This runs inside the start block, before recording starts, to show there is no
                // session yet.
                assertNull("no session before recording starts", ServiceLocator.getRecordingController().session)
            }
            assertTrue(Sdk.pumpUntil { SdkPreferences.getSdkInitResponse() != null })

            val check = backend.bodies("check").single()
            assertEquals("handshake-key", check.getString("key"))
            assertTrue("the first check has no vid yet", !check.has("vid"))
            val checked = JSONObject(File(backend.requests("check")[0], "response.json").readText())
            assertEquals(checked.getString("vid"), SdkPreferences.getSettingVid())
            // The --consent ip,forms flag makes ip and forms true and leaves api false.
            assertEquals(CheckResponse.Consent(ip = true, api = false, forms = true), SdkPreferences.getConsent())
            assertTrue(SdkPreferences.getOptions()!!.recordNetwork)
            assertEquals(backend.url, SdkPreferences.getRecordingSettings()!!.writerHost)
            assertEquals(200000, SdkPreferences.getLastCheckBitrate())

            val init = backend.requests("init")[0]
            // The first init goes out with an empty sid, since no session id exists yet.
            assertEquals("", backend.query(init)["sid"])
            // The vid that init sends is the one the check response returned.
            assertEquals(checked.getString("vid"), JSONObject(File(init, "body.json").readText()).getString("vid"))
            val inited = JSONObject(File(init, "response.json").readText())
            val saved = SdkPreferences.getSdkInitResponse()!!
            assertEquals(inited.getString("sid"), saved.sid)
            assertEquals(inited.getString("rid"), saved.rid)
            assertEquals(inited.getString("playUrl"), saved.playUrl)

            // The session keeps both responses, in memory and in its config folder.
            val controller = ServiceLocator.getRecordingController()
            assertEquals(saved.sid, controller.getLastSid())
            val session = controller.getSessionName()
            // The check response is read back from the session's folder, and the init response
            // from the folder under index "0".
            assertEquals(checked.getString("vid"), FileStorage.readObject(FileStorage.getCheckResponseFile(false, session), CheckResponse::class.java)!!.vid)
            assertEquals(saved.rid, JSONObject(FileStorage.readFile(FileStorage.getInitResponseFile(false, session, "0"))!!).getString("rid"))
        }
    }
}
