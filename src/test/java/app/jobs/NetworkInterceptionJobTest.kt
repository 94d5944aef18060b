/*
 * Runs two sessions against two stub backends, one whose check turns network recording on and one
 * that does not. Requests are fed straight into a NetworkInterceptor, then the uploaded record and
 * the request events are compared with what was fed in. Switching the sdk.server.url.0 property
 * and restarting the activity sends the next session to the second backend. awaitInitAndFrame
 * waits for the init and a first frame before requests are fed; uploadedRecord waits for the
 * single recording upload and parses its event data.
 */
package app.jobs

import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.network.intercept.NetworkInterceptor
import app.network.intercept.RequestParser
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 15: requests handed to the NetworkInterceptor go into the session and as request events, only while the server's recordNetwork is on. */
@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionJobTest {

    @Test
    fun requestsAreRecordedOnlyWhenTheServerAsks() {
        // Nested use blocks close both backends at the end, including on failure.
        StubBackend("--record-network", "true").use { on -> StubBackend().use { off ->
            val started = Sdk.start(on)
            awaitInitAndFrame()
            val interceptor = NetworkInterceptor()
            val sent = System.currentTimeMillis()
            // Arguments are start time, a 120 ms duration and the URL, method and status code.
            interceptor.interceptSuccess(sent, 120, RequestParser("https://shop.test/cart", "GET", 200))
            // No status code is given here, so the failed entry below has no statusCode key.
            interceptor.interceptError(sent + 200, 30, RequestParser("https://shop.test/pay", "POST"))
            started.controller.pause().stop()

            val record = uploadedRecord(on)
            val requests = record.getJSONArray("requests")
            assertEquals(2, requests.length())
            val ok = requests.getJSONObject(0)
            assertEquals(listOf("https://shop.test/cart", "GET", 200, "ok", 120L, "TestActivity"), listOf(ok.getString("url"),
                ok.getString("method"), ok.getInt("statusCode"), ok.getString("status"), ok.getLong("duration"), ok.getString("screenName")))
            // A request's time is relative to the session start in milliseconds, e.g. a request
            // sent 4000 ms after session_start has time 4000.
            assertEquals(sent - record.getLong("session_start"), ok.getLong("time"))
            val failed = requests.getJSONObject(1)
            assertEquals(listOf("https://shop.test/pay", "error", false), listOf(failed.getString("url"), failed.getString("status"), failed.has("statusCode")))

            // Request events reach the events endpoint apart from the recording, so both are
            // awaited here.
            assertTrue(Sdk.pumpUntil { on.events().count { it.getString("type") == "request" } == 2 })
            val event = on.events().first { it.getString("type") == "request" && it.getString("value") == "https://shop.test/cart" }
            assertEquals(listOf("TestActivity", 120L, "ok", 200), listOf(event.getString("pageUrl"), event.getLong("duration"),
                event.getJSONObject("props").getString("status"), event.getJSONObject("props").getInt("statusCode")))

            // A project without recordNetwork: the next session's check turns it off.
            System.setProperty("sdk.server.url.0", off.url)
            // The restart begins a new session whose check goes to the backend without
            // recordNetwork.
            started.controller.restart().resume()
            awaitInitAndFrame()
            interceptor.interceptSuccess(System.currentTimeMillis(), 50, RequestParser("https://shop.test/cart", "GET", 200))
            started.controller.pause().stop()
            // That session's record exists but holds no requests.
            assertEquals(0, uploadedRecord(off).getJSONArray("requests").length())
            // A url_exit event shows this session's events have arrived, so the absence of request
            // events below is meaningful.
            assertTrue(Sdk.pumpUntil { off.events().any { it.getString("type") == "url_exit" } })
            assertTrue(off.events().none { it.getString("type") == "request" })
        } }
    }

    private fun awaitInitAndFrame() {
        val controller = ServiceLocator.getRecordingController()
        // Record "0" of the current session must hold at least one JPEG frame.
        assertTrue(Sdk.pumpUntil { controller.hasCurrentInitResponse() &&
                FileStorage.getVideoDir(false, false, controller.getSessionName(), "0").list()?.any { it.endsWith(".jpg") } == true })
    }

    private fun uploadedRecord(backend: StubBackend): JSONObject {
        // Only a single upload is expected per backend; the wait is up to 60 s.
        assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
        return JSONObject(File(backend.requests("recording")[0], "event_data.txt").readText())
    }
}
