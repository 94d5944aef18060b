package app.rules

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.core.LogListener
import app.core.services.ServiceLocator
import app.image.display.AppContextUtils
import app.image.display.FileStorage
import app.image.display.SdkPreferences
import app.testing.SecondTestActivity
import app.testing.Sdk
import app.testing.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.Collections

/** Uploads need Wi-Fi unless the project's options allow mobile data. */
@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {

    @Test
    fun recordIsKeptOnMobileDataWhenNotAllowedAndUploadedOnWifi() {
        StubBackend().use { backend ->
            val logs = Collections.synchronizedList(ArrayList<String>())
            val started = Sdk.start(backend) { recorder ->
                recorder.setDebugAspects(listOf(-1, android.util.Log.INFO))
                recorder.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) { logs.add(message) }
                })
            }
            val videoRecorder = ServiceLocator.getVideoRecorder()
            val session = ServiceLocator.getRecordingController().getSessionName()
            // On the mobile network (Robolectric's default), with mobile data not allowed by the project.
            assertTrue(Sdk.pumpUntil { SdkPreferences.getOptions() != null && backend.requests("init").isNotEmpty() })
            assertEquals("mobile", app.image.display.NetworkUtils.getConnectionType())
            SdkPreferences.setOptions(SdkPreferences.getOptions()!!.copy(mobileData = false))
            assertTrue(Sdk.pumpUntil { System.currentTimeMillis() - videoRecorder.startTime.get() > 2_500 })

            // The screen change closes record 0; it is rendered, but not uploaded.
            started.controller.pause()
            Robolectric.buildActivity(SecondTestActivity::class.java).setup()
            started.controller.stop()
            assertTrue(Sdk.pumpUntil(60_000) { logs.any { it.startsWith("Rendered record 0 of $session: success=true") } })
            Sdk.pump(1_500)
            assertTrue(logs.any { it.contains("no WIFI && mobile not allowed") })
            assertTrue(backend.requests("recording").isEmpty())
            assertTrue(FileStorage.hasData(FileStorage.getVideoFile(false, session, "0")))
            assertTrue(FileStorage.exists(FileStorage.recordFile(false, session, "0")))

            // On Wi-Fi the next record goes up.
            val connectivity = AppContextUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            started.recorder.stopRecording()
            assertTrue(Sdk.pumpUntil(60_000) { backend.requests("recording").isNotEmpty() })
            Sdk.pump(1_000)
            val upload = backend.requests("recording").single()
            assertEquals(1, JSONObject(File(upload, "record_data.txt").readText()).getInt("index"))
            assertTrue("record 0 stays for a later run", FileStorage.hasData(FileStorage.getVideoFile(false, session, "0")))
        }
    }
}
