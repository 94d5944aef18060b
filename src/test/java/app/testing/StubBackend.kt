package app.testing

import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs stubs/server as the backend on a free 127.0.0.1 port, storing under a folder of its own. */
class StubBackend(vararg options: String) : Closeable {
    val dir: File = Files.createTempDirectory("stub-backend").toFile()
    val lines: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    lateinit var url: String
    private val process: Process = ProcessBuilder(
        "java", "stubs/server/StubServer.java", "--port", "0", "--dir", dir.path, *options
    ).redirectErrorStream(true).start()

    init {
        val started = CountDownLatch(1)
        Thread {
            process.inputStream.bufferedReader().forEachLine { line ->
                lines.add(line)
                Regex("listening on (http\\S+)").find(line)?.let { url = it.groupValues[1]; started.countDown() }
            }
        }.apply { isDaemon = true }.start()
        check(started.await(60, TimeUnit.SECONDS)) { "stub server did not start: $lines" }
    }

    /**
     * The stored request folders of one endpoint (check, init, identify, update, events, recording), oldest first;
     * a folder counts once the server has stored all of it (response.json is written last).
     */
    fun requests(endpoint: String): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.name.endsWith("-$endpoint") && File(it, "response.json").exists() }
            .sortedBy { it.name }

    fun bodies(endpoint: String): List<JSONObject> = requests(endpoint).map { JSONObject(File(it, "body.json").readText()) }

    /** Every event the backend received in events batches, in order. */
    fun events(): List<JSONObject> = requests("events").flatMap { req ->
        val array = JSONArray(File(req, "body.json").readText())
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun query(request: File): Map<String, String> =
        File(request, "query.txt").readLines().filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }

    override fun close() {
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
    }
}
