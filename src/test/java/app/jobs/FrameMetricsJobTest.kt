package app.jobs

import app.core.LogListener
import app.image.display.FileStorage
import app.testing.Sdk
import app.testing.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FrameMetricsJobTest {
    @Test
    fun explore() {
        StubBackend("--mobile-rendering-mode", "blueprint").use { backend ->
            val logs = java.util.Collections.synchronizedList(ArrayList<String>())
            val s = Sdk.start(backend) { r ->
                r.setDebugAspects((-1..10).toList())
                r.setLogListener(object : LogListener {
                    override fun onLog(aspect: Int, priority: Int, tag: String, message: String) { logs.add("$tag: $message") }
                })
            }
            for (i in 0 until 10) {
                Sdk.pump(1000)
                val frames = File(FileStorage.cachedSessionsDir).walk().filter { it.name.endsWith(".jpg") }.toList()
                println("t=$i frames=${frames.size} ${backend.lines}")
            }
            s.controller.pause().stop()
            Sdk.pumpUntil(60_000) { backend.requests("recording").isNotEmpty() }
            println("LINES " + backend.lines.joinToString("\n"))
            backend.dir.walk().forEach { println("F " + it + " " + it.length()) }
            logs.filter { !it.startsWith("d: Serialized") }.take(300).forEach { println("L $it") }
        }
    }
}
