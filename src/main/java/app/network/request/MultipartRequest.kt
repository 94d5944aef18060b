/*
 * Builds requests whose content is a list of multipart parts, via two factories that differ only
 * in the hasUrlSuffix flag.
 */
package app.network.request

import app.network.model.Query
import app.network.model.RequestHeader
import app.network.model.multipart.MultipartPart

/**
 * contentType is fixed at 1 for every multipart request, so callers cannot choose it.
 */
class MultipartRequest private constructor(
    url: String,
    val parts: List<MultipartPart>,
    queries: List<Query>? = null,
    headers: List<RequestHeader>? = null,
    hasUrlSuffix: Boolean,
) : Request(url, 1, queries, headers, hasUrlSuffix) {
    companion object {
        /**
         * Stores urlSuffix as the url and sets hasUrlSuffix to true.
         */
        fun createWithSuffix(
            urlSuffix: String,
            parts: List<MultipartPart>,
            queries: List<Query>? = null,
            headers: List<RequestHeader>? = null,
        ): MultipartRequest {
            return MultipartRequest(urlSuffix, parts, queries, headers, hasUrlSuffix = true)
        }

        /**
         * Sets hasUrlSuffix to false.
         */
        fun create(
            url: String,
            parts: List<MultipartPart>,
            queries: List<Query>? = null,
            headers: List<RequestHeader>? = null,
        ): MultipartRequest {
            return MultipartRequest(url, parts, queries, headers, hasUrlSuffix = false)
        }
    }
}
