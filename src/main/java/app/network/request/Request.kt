/*
 * Holds the url, content-type code, optional queries and headers, and the suffix flag that
 * subclasses share.
 */
package app.network.request

import app.network.model.Query
import app.network.model.RequestHeader

abstract class Request (
    val url: String,
    val contentType: Int = 0,
    val queries: List<Query>? = null,
    val headers: List<RequestHeader>? = null,

    val hasUrlSuffix: Boolean,
)
