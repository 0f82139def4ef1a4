package com.mivatec.android

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * A WebView that answers the capture script as a rendered page does: {state:'ready', html, url,
 * settle, images:[]}, with the article of the stub's slow-reading page as html and the view's own
 * URL. Every load is recorded; with finishLoads a load also runs the client's page callbacks up to
 * onPageFinished, as a page that loads does.
 */
@Implements(WebView::class)
class RenderedPageShadow : ShadowWebView() {
    @RealObject
    private lateinit var real: WebView

    @Implementation
    override fun loadUrl(url: String) {
        loads += url
        if (finishLoads) performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val answer = if (!script.startsWith(CAPTURE_SCRIPT)) "null" else JSONObject.quote(
            JSONObject().put("state", "ready").put("html", page).put("url", real.url)
                .put("settle", true).put("images", JSONArray()).toString(),
        )
        // A page answers after the call returns, on the main thread.
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue(answer) } }
    }

    /** The page now shown has finished loading. */
    fun finishPage() = webViewClient.onPageFinished(real, real.url)

    companion object {
        private val CAPTURE_SCRIPT = SAFE_DOM_SCRIPT.substringBefore("const sourceContext")

        val ARTICLE: String = File("stubs/data/pages/slow-reading.html").readText().let {
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>慢读的理由</title></head><body>" +
                it.substring(it.indexOf("<article>"), it.indexOf("</article>") + 10) + "</body></html>"
        }
        var page = ARTICLE
        var finishLoads = false
        val loads = mutableListOf<String>()

        fun reset() {
            page = ARTICLE
            finishLoads = false
            loads.clear()
        }
    }
}

/** MainActivity with RenderedPageShadow for its WebViews, and the looper stepped by hand. */
@Config(shadows = [RenderedPageShadow::class])
abstract class RenderedPageTest : AppTest() {
    @Before
    fun resetPage() = RenderedPageShadow.reset()

    /** One 100 ms step of the main looper, with a moment for the server's answers to arrive. */
    private fun step() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
        Thread.sleep(5)
    }

    fun advance(ms: Long) = repeat((ms / 100).toInt()) { step() }

    /** Runs the main looper on in 100 ms steps until done holds. */
    fun advanceUntil(limitMs: Long = 60_000, done: () -> Boolean) {
        var spent = 0L
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(spent < limitMs && System.currentTimeMillis() < deadline) { "still waiting after $spent ms:\n${allText().joinToString("\n")}" }
            step()
            spent += 100
        }
    }

    fun advanceUntilText(text: String, limitMs: Long = 60_000) =
        advanceUntil(limitMs) { !gone(text) }

    /** Scrolls the library list to the item titled title, once the list holds it, and opens it. */
    fun openItem(title: String) {
        advanceUntil {
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { index ->
                runCatching { rule.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText(title)) }.isSuccess
            }
        }
        click(title)
    }

    /** The WebViews in the activity's window, in tree order. */
    fun webViews(): List<WebView> {
        fun walk(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(rule.activity.window.decorView)
    }
}

/** Every text in every window (the update prompt may be open over the app), one node a line. */
fun AppTest.allText(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
    buildList {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            node.children.forEach(::walk)
        }
        walk(root)
    }
}
