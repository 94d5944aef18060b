package app.core.api

/**
 * One backend, chosen by index: 0 is the default and 1 is selected by a "beta_" API key or by
 * setServer(1).
 *
 * No address is built into the code. The host app gives the base URL of each index as the JVM
 * system property `sdk.server.url.<index>`, e.g. `-Dsdk.server.url.0=http://127.0.0.1:8080` or
 * `System.setProperty("sdk.server.url.0", ...)` before setup. It is read on every use, so a
 * change takes effect with the next request. An index with no URL set has an empty host, and its
 * requests fail.
 */
class Server(val id: Int) {

    /**
     * Base URL of this server, also sent with each recording upload as "serverHost".
     */
    val host: String
        get() = System.getProperty(URL_PROPERTY_PREFIX + id) ?: ""

    companion object {
        /**
         * The property name is this prefix plus the index, e.g. "sdk.server.url.1" for Server(1).
         */
        const val URL_PROPERTY_PREFIX = "sdk.server.url."
    }
}
