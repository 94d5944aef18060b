/*
 * Builds requests that carry a string body through two factory functions that differ only in the
 * hasUrlSuffix flag passed to Request.
 */
package app.network.request

import app.network.model.Query
import app.network.model.RequestHeader

class BodyRequest private constructor(
    url: String,
    val body: String,
    contentType: Int = 0,
    queries: List<Query>? = null,
    headers: List<RequestHeader>? = null,
    hasUrlSuffix: Boolean,
) : Request(url, contentType, queries, headers, hasUrlSuffix) {
    companion object {
        /**
         * Stores urlSuffix as the url and sets hasUrlSuffix to true; contentType defaults to 0.
         */
        fun createWithSuffix(
            urlSuffix: String,
            body: String,
            contentType: Int = 0,
            queries: List<Query>? = null,
            headers: List<RequestHeader>? = null,
        ): BodyRequest {
            return BodyRequest(urlSuffix, body, contentType, queries, headers, true)
        }

        /**
         * Same as createWithSuffix except that hasUrlSuffix is set to false.
         */
        fun create(
            url: String,
            body: String,
            contentType: Int = 0,
            queries: List<Query>? = null,
            headers: List<RequestHeader>? = null,
        ): BodyRequest {
            return BodyRequest(url, body, contentType, queries, headers, false)
        }
    }
}
