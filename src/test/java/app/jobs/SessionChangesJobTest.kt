/*
 * Drives one recorded session through a rendering-mode switch, a simulated Wi-Fi connection and a
 * screen rotation, then stops the activity and reads the uploaded recording's event data. The stub
 * backend, the Sdk helper and the recording controller are shared across these steps. The changes
 * are made only after the init response is held. The activity is stopped only once frames of the
 * rotated screen are on disk. Each event list is then compared in order, holding the starting
 * value followed by the changed one.
 */
package app.jobs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.Surface
import app.core.services.ServiceLocator
import app.image.display.FileStorage
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** Job 13: orientation, connection and rendering-mode changes are recorded in the session. */
@RunWith(RobolectricTestRunner::class)
class SessionChangesJobTest {

    @Test
    fun changesAreRecordedInTheSession() {
        StubBackend().use { backend ->
            val started = Sdk.start(backend)
            assertTrue(Sdk.pumpUntil { ServiceLocator.getRecordingController().hasCurrentInitResponse() })

            // The expected rendering_mode_events list is native then no_rendering, so this call
            // supplies the second entry.
            started.recorder.setRenderingMode("no_rendering", null)

            val connectivity = started.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The shadow first reports an active connected Wi-Fi network, then every registered
            // callback is told a network is available; the record expects the connection type to
            // go from mobile to wifi.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            // Gives the SDK 100 ms of pumping to handle the connection change before the rotation
            // starts.
            Sdk.pump(100)

            // Directory of the session's frame files, polled below for JPEGs written after the
            // rotation.
            val frames = FileStorage.getVideoDir(false, false, ServiceLocator.getRecordingController().getSessionName(), "0")
            // Files modified at or after this moment count as frames of the rotated screen.
            val rotatedAt = System.currentTimeMillis()
            // Both the display rotation and the land qualifier are set, so the configuration
            // handed to the activity is landscape and the orientation goes from 0 to 1.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
            RuntimeEnvironment.setQualifiers("+land")
            started.controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
                .visible() // Robolectric leaves the recreated activity's window unattached
            // The rotated screen starts its frame list anew: the record needs frames of it to be rendered.
            assertTrue(Sdk.pumpUntil { (frames.listFiles()?.count { it.name.endsWith(".jpg") && it.lastModified() >= rotatedAt } ?: 0) >= 2 })

            // Pausing and stopping ends the session; up to 60 s is allowed for exactly one
            // recording request to reach the stub.
            started.controller.pause().stop()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").size == 1 })
            val record = JSONObject(File(backend.requests("recording")[0], "event_data.txt").readText())
            assertEquals(listOf("native", "no_rendering"), values(record, "rendering_mode_events", "renderingMode"))
            assertEquals(listOf("mobile", "wifi"), values(record, "connection_events", "type"))
            assertEquals(listOf("0", "1"), values(record, "orientation_events", "orientation"))
        }
    }

    /**
     * Reads the string under key from each object of the named array, in array order; a missing
     * array or key throws and fails the test.
     */
    private fun values(record: JSONObject, list: String, key: String): List<String> {
        val array = record.getJSONArray(list)
        return (0 until array.length()).map { array.getJSONObject(it).getString(key) }
    }
}
