package app.rules

import android.os.Looper
import app.core.LogListener
import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** Check and init failures: the SDK records on, retries after its fallback delay, and recovers once the backend answers. */
@RunWith(RobolectricTestRunner::class)
class HandshakeRulesTest {

    private val urlProperty = "sdk.server.url.0"

    @Test
    fun failedCheckAndInitAreRetriedUntilTheBackendAnswers() {
        val down = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
        StubBackend().use { backend ->
            val logs = Collections.synchronizedList(ArrayList<String>())
            val initDownOnce = AtomicBoolean(false)
            val started = Sdk.start(backend) { recorder ->
                recorder.setDebugAspects(listOf(-1))
                recorder.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) {
                        logs.add(message)
                        // Logged on the REST thread before the check's callback is posted: the init that
                        // follows this check finds the backend down.
                        if (message.contains("rec/check -> 200") && initDownOnce.getAndSet(false)) {
                            System.setProperty(urlProperty, down)
                        }
                    }
                })
                System.setProperty(urlProperty, down)
            }
            fun fallbacks() = logs.count { it.contains("Check rest call failed") }
            val frames = FileStorage.getVideoDir(false, false, ServiceLocator.getRecordingController().getSessionName(), "0")

            // The check fails; recording goes on without it.
            assertTrue(Sdk.pumpUntil { fallbacks() == 1 && (frames.list()?.size ?: 0) >= 2 })
            assertTrue(started.recorder.isRecording())
            // Nothing is retried before the fallback delay; after it the check is sent again.
            Sdk.pump(500)
            assertEquals(1, logs.count { it.contains("rec/check failed") })
            afterFallbackDelay()
            assertTrue(Sdk.pumpUntil { fallbacks() == 2 })
            assertEquals(2, logs.count { it.contains("rec/check failed") })

            // The backend answers the check, but is down again for the init: the init is retried too.
            System.setProperty(urlProperty, backend.url)
            initDownOnce.set(true)
            afterFallbackDelay()
            assertTrue(Sdk.pumpUntil { logs.count { it.contains("Init rest call failed") } == 1 })
            assertEquals(2, fallbacks())
            assertEquals(1, logs.count { it.contains("rec/init failed") })
            assertEquals(1, backend.requests("check").size)
            System.setProperty(urlProperty, backend.url)
            afterFallbackDelay()
            assertTrue(Sdk.pumpUntil { SdkPreferences.getSdkInitResponse() != null })

            assertEquals(1, backend.requests("check").size)
            assertEquals(1, backend.requests("init").size)
            assertEquals(SdkPreferences.getSdkInitResponse()!!.sid, ServiceLocator.getRecordingController().getLastSid())
            assertTrue(started.recorder.isRecording())
        }
    }

    /** The fallback is a delayed main-thread task: the paused main looper's clock is moved past it. */
    private fun afterFallbackDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
}
