package app.core.api

import android.os.Handler
import android.os.Looper
import api.request.CheckRequest
import api.request.CheckResponse
import api.request.GeneralResponse
import api.request.IdentifyRequest
import api.request.InitRequest
import api.request.InitResponse
import api.request.UpdateRequest
import app.analytics.event.Event
import app.drawable.JsonArrayConverter
import app.image.display.Logger
import app.network.model.Query
import app.network.model.multipart.FilePart
import app.network.model.multipart.MultipartPart
import app.network.model.multipart.TextPart
import app.network.request.BodyRequest
import app.network.request.MultipartRequest
import app.network.request.Request
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The REST client. Check, init, identify and update are JSON bodies sent to the selected
 * server (ServerConfig.server); events are a JSON list sent to the analytics writer host and a
 * recording is multipart sent to the recording writer host (full URLs from UrlBuilder).
 *
 * Requests run one at a time on a background thread. Callbacks are posted to the main thread,
 * because the callers create Handlers in them.
 */
class RestHandler {

    /**
     * onResponse gets a 2xx reply with its parsed body; any other status, a transport error or a
     * body that does not parse goes to onError.
     */
    interface ResponseCallback<T> {
        fun onResponse(responseCode: Int, body: T)
        fun onError(exception: Exception)
    }

    /**
     * One daemon thread, so requests run strictly in the order they were queued, and a pending
     * request does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rest-handler").apply { isDaemon = true }
    }

    /**
     * Created on first use, so building a RestHandler does not itself touch the main Looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postCheck(request: CheckRequest, callback: CallbackWrapper<CheckResponse>) {
        // The parse lambda runs on the background thread; a JSONException it throws goes to
        // onError like a transport failure.
        enqueue(BodyRequest.createWithSuffix(CHECK_PATH, request.toJson().toString()), { CheckResponse.fromJson(JSONObject(it)) }, callback)
    }

    fun postInit(request: InitRequest, queries: List<Query>, callback: CallbackWrapper<InitResponse>) {
        enqueue(BodyRequest.createWithSuffix(INIT_PATH, request.toJson().toString(), queries = queries), { InitResponse.fromJson(JSONObject(it)) }, callback)
    }

    /**
     * Identify: sends the visitor's user id and properties.
     */
    fun postIdentify(request: IdentifyRequest, callback: CallbackWrapper<GeneralResponse>) {
        enqueue(BodyRequest.createWithSuffix(IDENTIFY_PATH, request.toJson().toString()), { GeneralResponse.fromJson(JSONObject(it)) }, callback)
    }

    /**
     * Session origin (referrer) update.
     */
    fun postUpdate(request: UpdateRequest, callback: CallbackWrapper<GeneralResponse>) {
        enqueue(BodyRequest.createWithSuffix(UPDATE_PATH, request.toJson().toString()), { GeneralResponse.fromJson(JSONObject(it)) }, callback)
    }

    /**
     * The URL is already complete (from UrlBuilder), so create is used and no server base is
     * prepended.
     */
    fun postEvents(url: String, events: List<Event>, queries: List<Query>, callback: CallbackWrapper<GeneralResponse>) {
        enqueue(BodyRequest.create(url, JsonArrayConverter.toJsonArray(events).toString(), queries = queries), { GeneralResponse.fromJson(JSONObject(it)) }, callback)
    }

    /**
     * The reply body of a recording upload is not read into the callback.
     */
    fun postMultipart(url: String, parts: List<MultipartPart>, queries: List<Query>, callback: ResponseCallback<Void?>) {
        // The reply is still read in enqueue, and the parse result is always null.
        enqueue(MultipartRequest.create(url, parts, queries), { null }, callback)
    }

    private fun <T> enqueue(request: Request, parse: (String) -> T, callback: ResponseCallback<T>) {
        executor.execute {
            try {
                // With an unset server URL the address has no scheme, and URL construction throws
                // MalformedURLException here, which reaches onError.
                val connection = buildUrl(request).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    // Needed before writing a body; without it the output stream cannot be opened.
                    connection.doOutput = true
                    // Caller headers go first; Content-Type set afterwards in writeBody or
                    // writeMultipart replaces any of the same name.
                    request.headers?.forEach { connection.setRequestProperty(it.name, it.value) }
                    when (request) {
                        is BodyRequest -> writeBody(connection, request)
                        is MultipartRequest -> writeMultipart(connection, request)
                        else -> throw IllegalArgumentException("Unknown request type ${request.javaClass.name}")
                    }
                    // Reading the status sends the request and waits for the reply, bounded by
                    // READ_TIMEOUT_MS.
                    val code = connection.responseCode
                    // Non-2xx replies are turned into an exception, so their body is never read or
                    // parsed.
                    if (code !in 200..299) {
                        throw IOException("HTTP $code from ${request.url}")
                    }
                    // The whole reply is read as UTF-8 text before parsing.
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    // A parse failure throws before anything is posted, so a request gets exactly
                    // one callback.
                    val body = parse(text)
                    Logger.log(-1, TAG, "POST ${request.url} -> $code")
                    mainHandler.post { callback.onResponse(code, body) }
                } finally {
                    // Runs on success and on failure alike.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Catches everything from URL building through parsing; the callback always runs
                // on the main thread.
                Logger.log(-1, TAG, "POST ${request.url} failed: $e")
                mainHandler.post { callback.onError(e) }
            }
        }
    }

    /**
     * A suffix request is addressed on the selected server's base URL; queries are appended
     * URL-encoded.
     */
    private fun buildUrl(request: Request): URL {
        val base = if (request.hasUrlSuffix) {
            ServerConfig.server.host.trimEnd('/') + "/" + request.url
        } else {
            request.url
        }
        // Form encoding: a space becomes "+" and "&" becomes "%26", so a value cannot split into
        // extra parameters.
        val query = request.queries.orEmpty().joinToString("&") { encode(it.name) + "=" + encode(it.value) }
        // No "?" is added when there are no queries.
        return URL(if (query.isEmpty()) base else "$base?$query")
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun writeBody(connection: HttpURLConnection, request: BodyRequest) {
        // The length is counted in UTF-8 bytes, not characters; "é" is one character but two
        // bytes.
        val bytes = request.body.toByteArray(Charsets.UTF_8)
        connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE)
        // Streams without buffering; exactly bytes.size bytes must then be written, or the request
        // fails.
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
    }

    /**
     * Files are streamed from disk in chunks, so a large video is not held in memory.
     */
    private fun writeMultipart(connection: HttpURLConnection, request: MultipartRequest) {
        // A random boundary makes it unlikely to occur inside file content.
        val boundary = "----" + UUID.randomUUID().toString()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // The total length is not known ahead, so the body is sent chunked; 0 picks the default
        // chunk size.
        connection.setChunkedStreamingMode(0)
        connection.outputStream.use { out ->
            for (part in request.parts) {
                // Each part opens with a delimiter line; line ends are CRLF as multipart requires.
                out.writeText("--$boundary\r\n")
                when (part) {
                    is TextPart -> {
                        out.writeText("Content-Disposition: form-data; name=\"${part.name}\"\r\n")
                        out.writeText("Content-Type: text/plain; charset=utf-8\r\n\r\n")
                        out.writeText(part.value)
                    }
                    is FilePart -> {
                        out.writeText("Content-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.file.name}\"\r\n")
                        out.writeText("Content-Type: application/octet-stream\r\n\r\n")
                        // The file is copied through a fixed buffer straight into the connection.
                        part.file.inputStream().use { it.copyTo(out) }
                    }
                }
                // Ends the part's content before the next delimiter.
                out.writeText("\r\n")
            }
            // The closing delimiter carries a trailing "--".
            out.writeText("--$boundary--\r\n")
        }
    }

    private fun OutputStream.writeText(text: String) = write(text.toByteArray(Charsets.UTF_8))

    companion object {
        private val TAG = RestHandler::class.java.simpleName

        private const val CHECK_PATH = "rec/check"
        private const val INIT_PATH = "rec/init"
        private const val IDENTIFY_PATH = "rec/identify"
        private const val UPDATE_PATH = "rec/update"

        private const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"
        // Connect waits at most 15 s and each read at most 60 s, which allows for slow recording
        // uploads.
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
    }
}
