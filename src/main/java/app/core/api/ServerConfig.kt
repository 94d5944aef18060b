package app.core.api

/**
 * The server that check, init, identify and update requests go to.
 */
object ServerConfig {
    /**
     * Read afresh on every request, so replacing it redirects the next one.
     */
    var server: Server = Server(0)
}
