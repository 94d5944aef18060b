package app.core.api

/**
 * Upload addresses on the writer hosts that the check response names. A writer host given
 * without a scheme is reached over https.
 */
object UrlBuilder {

    fun buildRecordingUrl(writerHost: String): String = baseUrl(writerHost) + RECORDING_PATH

    fun buildEventsUrl(writerHost: String): String = baseUrl(writerHost) + EVENTS_PATH

    private fun baseUrl(writerHost: String): String {
        val base = if (writerHost.contains("://")) writerHost else "https://$writerHost"
        return base.trimEnd('/')
    }

    /**
     * The paths begin with "/" because baseUrl strips any trailing slash.
     */
    private const val RECORDING_PATH = "/rec/recording"
    private const val EVENTS_PATH = "/rec/events"
}
