/*
 * Checks setup both ways. A recorder given an empty API key logs a refusal and stays unstarted. A
 * started SDK with a prefixed key and frame rate 3 ends with the expected server, stored key,
 * frame rate and cached-sessions directory.
 */
package app.jobs

import app.core.LogListener
import app.core.SessionRecorder
import app.core.api.ServerConfig
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 1: setup with a key prepares storage, preferences and the server, and starts talking to it. */
@RunWith(RobolectricTestRunner::class)
class SetupJobTest {

    @Test
    fun setupPreparesTheSdkAndAnEmptyKeyIsRefused() {
        val messages = mutableListOf<String>()
        val refused = SessionRecorder()
        // Every logged message is kept so the refusal text can be searched afterwards.
        refused.setLogListener(object : LogListener {
            override fun onLog(aspect: Int, priority: Int, tag: String, message: String) { messages.add(message) }
        })
        refused.setup("", null, false, 2, null, null)
        assertFalse(refused.isStarted())
        assertTrue(messages.any { it.contains("api key cannot be empty") })

        StubBackend().use { backend ->
            val started = Sdk.start(backend, key = "beta_project-key", framerate = 3)
            assertTrue(started.recorder.isStarted())
            assertEquals(1, ServerConfig.server.id)
            assertEquals("project-key", SdkPreferences.getSettingKey())
            assertEquals(3, SdkPreferences.getFrameRate())
            assertTrue(File(FileStorage.cachedSessionsDir).isDirectory)
        }
    }
}
