package com.mivatec.android

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Opens an item from the library through its kind chip. */
fun AppTest.openFromChip(chip: String, title: String) {
    waitText(chip)
    // The chip row scrolls; a chip at its edge is brought fully into view first.
    rule.onAllNodesWithText(chip)[0].performScrollTo().performClick()
    click(title)
}

fun AppTest.waitDescribed(description: String, timeout: Long = 15_000) =
    rule.waitUntil(timeout) { rule.onAllNodes(hasContentDescription(description) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

fun AppTest.pressDescribed(description: String) {
    waitDescribed(description)
    rule.onAllNodes(hasContentDescription(description) and hasClickAction())[0].performClick()
}

/** Every view in every window on screen, dialogs included (Compose hosts views in AndroidViews). */
fun windowViews(): List<View> {
    val global = WindowManagerGlobal.getInstance()
    fun collect(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { collect(group.getChildAt(it)) } } ?: emptyList())
    return global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap(::collect)
}

fun seedAsset(name: String): ByteArray = File("stubs/data/assets/$name").readBytes()

/** The same account signed in from another client, straight against the server's API. */
class OtherClient(account: String) {
    private var cookie = ""
    private var csrf = ""

    init {
        val conn = send("POST", "/api/v1/auth/login", JSONObject().put("identifier", account).put("password", AppTest.PASSWORD))
        cookie = conn.getHeaderField("Set-Cookie").substringBefore(';')
        csrf = JSONObject(conn.inputStream.reader().readText()).getString("csrf_token")
    }

    fun itemId(kind: String, title: String): String {
        val items = JSONObject(send("GET", "/api/v1/items?limit=30&lifecycle=active&kind=$kind").inputStream.reader().readText()).getJSONArray("items")
        return (0 until items.length()).map(items::getJSONObject).first { it.getString("title") == title }.getString("id")
    }

    fun send(method: String, path: String, body: JSONObject? = null): HttpURLConnection =
        (URL(AppTest.origin + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Cookie", cookie)
            setRequestProperty("X-CSRF-Token", csrf)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
            check(responseCode in 200..299) { "$method $path: $responseCode" }
        }
}

/**
 * A network that fails: requests to the easter-egg video hosts, and to asset downloads while
 * [failAssets] is set, go through a local proxy that answers 503, so no test reaches an outside
 * host and a download can be made to fail.
 */
object FailingNetwork {
    @Volatile var failAssets = false
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    fun install() = synchronized(this) {
        val previous = ProxySelector.getDefault()
        if (previous is Selector) return
        thread(isDaemon = true) {
            while (true) runCatching {
                proxy.accept().use { socket ->
                    socket.getInputStream().read(ByteArray(8192))
                    socket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
        }
        ProxySelector.setDefault(Selector(previous))
    }

    private class Selector(private val previous: ProxySelector) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> =
            if (uri.host.orEmpty().endsWith("sample-reader.example") || (failAssets && "/assets/" in uri.path.orEmpty())) {
                listOf(Proxy(Proxy.Type.HTTP, proxy.localSocketAddress))
            } else previous.select(uri)

        override fun connectFailed(uri: URI?, address: SocketAddress?, error: IOException?) = Unit
    }
}

