package app.jobs

import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 14: a main thread blocked past the watchdog's threshold is reported as an ANR; an uncaught exception as an
 * error event, the session closed as "crash" and the exception handed on to the app's previous handler. The
 * crashed session stays on disk and goes up as a cached session, as on the app's next launch.
 */
@RunWith(RobolectricTestRunner::class)
class CrashAnrJobTest {

    @Test
    fun anrAndCrashAreReported() {
        val handedOn = mutableListOf<Throwable>()
        // Set before the SDK starts, so it is the previous handler the crash must be handed on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            started.recorder.startEvent("checkout")
            // Nothing has idled the main looper since setup: the watchdog's first tick is still queued.
            Thread.sleep(2 * 5_000L)

            val crash = IllegalStateException("card declined")
            // Calls whatever handler is installed now; the assertion below shows it passes the
            // crash on to the one set above.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf<Throwable>(crash), handedOn)
            // The crash closes the live session.
            assertFalse(ServiceLocator.getRecordingController().hasSession())

            // The crash's error event has an empty name. On failure, the backend's log lines are
            // printed.
            assertTrue(backend.lines.joinToString("\n"), Sdk.pumpUntil(60_000) { listOf("", "ApplicationNotResponding", "checkout").all { name ->
                backend.events().any { it.getString("name") == name } } })
            val events = backend.events().associateBy { it.getString("name") }
            val error = events.getValue("")
            assertEquals("error", error.getString("type"))
            assertEquals("TestActivity", error.getString("pageUrl"))
            assertTrue(error.getString("value").startsWith("java.lang.IllegalStateException: card declined"))
            val anr = events.getValue("ApplicationNotResponding")
            assertEquals("error", anr.getString("type"))
            // The ANR value holds the main thread's stack, which is inside this method while it
            // sleeps.
            assertTrue(anr.getString("value").contains("CrashAnrJobTest.anrAndCrashAreReported"))
            // The event open at the crash is closed with "crash" as its value.
            assertEquals("crash", events.getValue("checkout").getString("value"))
        }
    }
}
