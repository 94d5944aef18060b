package app.network.model

/**
 * One HTTP header of a request, set on the connection as given.
 */
data class RequestHeader (
    val name: String,
    val value: String,
)
