package com.mivatec.android

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The reading pane's helpers: toolbar buttons, the reader and original WebViews, and a second device. */
abstract class ReadingPaneTest : AppTest() {
    fun desc(description: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description)[0].performClick()
    }

    /** Opens the toolbar's 更多操作 menu and picks an entry (a leading ✓ is ignored). */
    fun menu(entry: String) {
        desc("更多操作")
        click(entry, substring = true)
    }

    fun webViews(): List<WebView> = buildList {
        fun walk(view: View) {
            if (view is WebView) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(rule.activity.window.decorView)
    }

    /** The reader WebView, once it has loaded a page holding [text]. */
    fun reader(text: String): WebView {
        waitUntil { webViews().any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(text) == true } }
        return webViews().first { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(text) == true }
    }

    fun original(url: String): WebView {
        waitUntil { webViews().any { shadowOf(it).lastLoadedUrl == url } }
        return webViews().first { shadowOf(it).lastLoadedUrl == url }
    }

    /** The WebView shadow runs no page, so the test reports the reader page finished. */
    fun finish(view: WebView) {
        shadowOf(view).webViewClient.onPageFinished(view, "https://reader.mivatec.invalid/")
        rule.waitForIdle()
    }

    /** Lets the app's delayed work (polls, fallbacks) come due. */
    fun later(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    /** Another signed-in device on the same account, talking to the server directly. */
    class OtherDevice(account: String) {
        private var cookie = ""
        private var csrf = ""

        init {
            csrf = send("POST", "/auth/login", JSONObject().put("identifier", account).put("password", PASSWORD)).getString("csrf_token")
        }

        fun send(method: String, path: String, body: Any? = null, ifMatch: Int? = null): JSONObject {
            val c = URL("${AppTest.origin}/api/v1$path").openConnection() as HttpURLConnection
            c.requestMethod = if (method == "PATCH") "POST" else method
            if (method == "PATCH") c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            c.setRequestProperty("Cookie", cookie)
            c.setRequestProperty("X-CSRF-Token", csrf)
            ifMatch?.let { c.setRequestProperty("If-Match", "$it") }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body as? ByteArray ?: body.toString().toByteArray()) }
            }
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(";") }
            return JSONObject(c.inputStream.bufferedReader().readText())
        }

        /** The first item whose title starts with [title]. */
        fun item(title: String): JSONObject = send("GET", "/items?limit=100").getJSONArray("items").let { items ->
            (0 until items.length()).map(items::getJSONObject).first { it.getString("title").startsWith(title) }
        }

        /** Sends a page as this device's own capture of the item, which gives the reader a new version. */
        fun capture(item: JSONObject, html: String) {
            val meta = JSONObject().put("page_url", item.getJSONObject("original").getString("url")).toString().toByteArray()
            val page = html.toByteArray()
            send("POST", "/mobile/items/${item.getString("id")}/capture-page",
                ByteBuffer.allocate(4 + meta.size + page.size).putInt(meta.size).put(meta).put(page).array())
        }
    }
}

class ReadingTest : ReadingPaneTest() {
    private val article get() = "$origin/pages/slow-reading.html"

    @Test
    fun linkOpensOnOriginalThenReaderAndIsMarkedRead() {
        register()
        click("慢读的理由")
        // Without a saved choice a link opens on its original page; the reader is offered once ready.
        original(article)
        waitText("阅读版已就绪，可切换查看")
        desc("查看阅读版")
        val reader = reader("慢读并不是读得慢")
        // The reader stays transparent until its page has finished loading.
        assertEquals(0f, reader.alpha)
        finish(reader)
        assertEquals(1f, reader.alpha)
        // Opening marked it read; 标为未读 turns that back.
        menu("标为未读")
        desc("更多操作")
        waitText("书籍版式", substring = true)
        rule.waitUntil(15_000) { gone("标为未读") }
        // The editorial style reloads the page with its own preset.
        click("杂志版式", substring = true)
        waitUntil { shadowOf(reader).lastLoadDataWithBaseURL.data.contains("max-width:820px") }
        desc("查看原网页")
        rule.waitForIdle()
        assertEquals(View.INVISIBLE, reader.visibility)
        assertEquals(View.VISIBLE, original(article).visibility)
        // Back in the reader, the choice is kept: reopening the item shows the reader at once.
        desc("查看阅读版")
        desc("返回收藏列表")
        click("慢读的理由")
        reader("慢读并不是读得慢")
    }

    @Test
    fun readerServesItsImagesAndOpensTappedImagesAndLinks() {
        register()
        click("慢读的理由")
        desc("查看阅读版")
        val view = reader("慢读并不是读得慢")
        finish(view)
        val client = shadowOf(view).webViewClient
        val image = Regex("reader\\.mivatec\\.invalid/asset/([a-f0-9-]{36})").find(shadowOf(view).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        // The page's images come from the reader's own host, answered from the item's saved assets.
        val response = client.shouldInterceptRequest(view, tap("https://reader.mivatec.invalid/asset/$image"))!!
        assertEquals("image/jpeg", response.mimeType)
        assertEquals(200, response.statusCode)
        // A tapped image opens full screen; a tapped web link opens over the reader, inside the app.
        assertTrue(client.shouldOverrideUrlLoading(view, tap("https://reader.mivatec.invalid/image/$image")))
        desc("文章配图")
        val link = "$origin/pages/reading-list.html"
        assertTrue(client.shouldOverrideUrlLoading(view, tap(link)))
        original(link)
        desc("关闭网页")
        waitUntil(5_000) { webViews().none { shadowOf(it).lastLoadedUrl == link } }
    }

    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun readerRatingsStaleRatingAndUpgrade() {
        val account = register()
        click("慢读的理由")
        desc("查看阅读版")
        finish(reader("慢读并不是读得慢"))
        menu("👍 阅读版准确")
        waitText("解析反馈已保存")
        // Another device's capture gives the reader a new version, so a rating of the shown one is refused.
        val device = OtherDevice(account)
        device.capture(device.item("慢读的理由"), "<article><h1>慢读的理由</h1><p>第二版只留下这一段话。</p></article>")
        menu("👎 阅读版有误")
        waitText("阅读版已更新，请重新评价")
        finish(reader("第二版只留下这一段话"))
        menu("👎 阅读版有误")
        waitText("解析反馈已保存")
        desc("更多操作")
        waitText("✓ 👎 阅读版有误")
        // The same rating again withdraws it.
        click("✓ 👎 阅读版有误")
        waitText("已撤销反馈")
        // An upgrade rebuilds the reader from the page on the server; the poll then shows the new version.
        menu("更新阅读版")
        waitText("已开始更新阅读版，原文仍可继续阅读")
        later(2_000)
        waitText("阅读版已更新")
        reader("慢读并不是读得慢")
    }

    @Test
    fun aiSheetShowsSummaryTakesConfirmationAndOpensRelatedItem() {
        val account = register()
        OtherDevice(account).apply {
            send("PUT", "/ai/settings", JSONObject().put("enabled", true).put("acknowledge_external_processing", true))
            send("POST", "/ai/process-existing", JSONObject().put("confirm", true))
        }
        click("慢读的理由")
        desc("AI 整理")
        waitText("很多人把阅读当作一场赛跑", substring = true)
        click("符合我的理解")
        waitText("已确认这段 AI 概括")
        waitText("✓ 符合我的理解")
        click("Open in /biji 打开")
        waitText("我想下个月去家附近的图书馆办一张证", substring = true)
    }
}
