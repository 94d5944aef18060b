package app.core.analytics.video.config

import api.request.CheckResponse
import app.image.display.SdkPreferences

/**
 * The video settings written into each record: the framerate given at setup and the values of the
 * last check response, both kept in SdkPreferences.
 */
object RecordingConfig {

    /** The last check response's mobileBitrate; 0 before any check response. */
    @JvmStatic
    val bitrate: Long
        get() = SdkPreferences.getLastCheckBitrate()?.toLong() ?: 0L

    /** The capture framerate (frames per second) that VideoRecorder uses. */
    @JvmStatic
    val framerate: Int
        get() = SdkPreferences.getFrameRate()

    /** A null framerate keeps the stored one. */
    @JvmStatic
    fun setFramerate(fps: Int?) {
        fps?.let { SdkPreferences.setFrameRate(it) }
    }

    @JvmStatic
    fun applyOptions(options: CheckResponse.SDKOptions) {
        // Stored apart from the setup value; the framerate getter above reads only
        // SdkPreferences.getFrameRate().
        SdkPreferences.setLastCheckFramerate(options.mobileFramerate)
        SdkPreferences.setLastCheckBitrate(options.mobileBitrate)
    }
}
