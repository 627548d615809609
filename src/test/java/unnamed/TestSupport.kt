package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

// A configuration server on 127.0.0.1 whose answer each test sets; "error" answers HTTP 500.
object TestServer {
    @Volatile var status = "active"
    @Volatile var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/apps/") { exchange ->
            val answer = status
            requests++
            val body = """{"status":"$answer"}""".toByteArray()
            exchange.sendResponseHeaders(if (answer == "error") 500 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
}

// A server that accepts but never answers, so a load stays at Loading until it is closed.
fun silentServer() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also {
    System.setProperty("builder.api", "http://127.0.0.1:${it.localPort}")
}

// Runs the main looper (frames and simulated time) until done holds; answers arrive meanwhile.
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idleFor(50)
        Thread.sleep(10)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun views(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

// The screen's WebView, once a frame has shown it.
fun Activity.webView(): WebView {
    waitFor { views(window.decorView).any { it is WebView } }
    return views(window.decorView).filterIsInstance<WebView>().single()
}

// Every semantics node on the screen.
fun Activity.nodes(): List<SemanticsNode> {
    fun walk(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::walk)
    val root = views(window.decorView).filterIsInstance<ViewRootForTest>().single()
    return walk(root.semanticsOwner.unmergedRootSemanticsNode).toList()
}

fun Activity.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

fun MainActivity.model() = viewModelStore.keys().map { viewModelStore[it] }.filterIsInstance<ThinViewModel>().single()

var started: ActivityController<MainActivity>? = null

fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }

// Ends the activity and lets its last frames pass: a frame left pending would hold up Compose's
// main-thread dispatcher, shared by the next test.
fun finish() {
    started?.close()
    idleFor(100)
}
