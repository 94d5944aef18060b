/*
 * Registers a LogListener that stores (aspect, message) pairs, starts the SDK with aspect 1
 * enabled, and checks which aspects reach the listener as the enabled list changes and after the
 * listener is cleared. The list is synchronized and read through toList copies, so assertions can
 * read it while the listener appends.
 */
package app.jobs

import app.core.LogListener
import app.core.services.ServiceLocator
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Job 19: the log listener hears aspect 0 always and other aspects only when enabled, and nothing once cleared. */
@RunWith(RobolectricTestRunner::class)
class LoggingJobTest {

    @Test
    fun theListenerHearsTheEnabledAspectsUntilCleared() {
        // Each entry keeps only the aspect and the message text; priority and tag are dropped.
        val heard = Collections.synchronizedList(ArrayList<Pair<Int, String>>())
        val listener = object : LogListener {
            override fun onLog(aspect: Int, priority: Int, tag: String, message: String) { heard.add(aspect to message) }
        }
        StubBackend().use { backend ->
            val recorder = Sdk.start(backend) { it.setLogListener(listener); it.setDebugAspects(listOf(1)) }.recorder
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })
            // The init answer's new sid is logged under aspect 1; aspect -1 is not enabled.
            assertTrue(heard.toList().any { it.first == 1 && it.second.contains("different SID") })
            // During startup nothing outside aspect 1 reached the listener.
            assertEquals(setOf(1), heard.toList().map { it.first }.toSet())

            recorder.setEventTrackingMode("sometimes")          // aspect 0: always heard
            recorder.trackEvent("before")                        // aspect -1: not enabled
            // From here aspect 1 is no longer enabled; only -1 joins the always-heard aspect 0.
            recorder.setDebugAspects(listOf(-1))                 // replaces the list
            recorder.trackEvent("after")
            val messages = heard.toList()
            assertTrue(messages.any { it.first == 0 && it.second.contains("Invalid event tracking mode: sometimes") })
            assertTrue(messages.none { it.second.contains("eventName=[before]") })
            assertTrue(messages.any { it.first == -1 && it.second.contains("eventName=[after]") })

            recorder.clearLogListener()
            // The count is taken after clearing; later calls that would log under aspects 0 and -1
            // must add nothing.
            val count = heard.size
            recorder.setEventTrackingMode("never")
            recorder.trackEvent("cleared")
            assertEquals(count, heard.size)
        }
    }
}
