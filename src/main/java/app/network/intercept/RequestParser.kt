package app.network.intercept

/**
 * What an app's HTTP client hands to [NetworkInterceptor] about one request: its address, its
 * method and, when a response came, its HTTP status code.
 */
class RequestParser @JvmOverloads constructor(
    val url: String?,
    val method: String? = null,
    val statusCode: Int? = null,
)
