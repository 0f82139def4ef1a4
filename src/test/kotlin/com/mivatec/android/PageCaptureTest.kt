package com.mivatec.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf

/**
 * Page capture from the original page (J11, J12): the seed's "社区图书馆的第二种用法" is a link whose
 * server copy needs the phone's rendering (web-views client_capture.status "needed").
 */
class PageCaptureTest : RenderedPageTest() {
    private val needed = "社区图书馆的第二种用法"
    private val neededUrl = "https://www.example.com/articles/neighbourhood-library"

    private fun capture() = rule.onNodeWithContentDescription("采集当前网页").performClick()

    private fun showing(url: String) = advanceUntil { webViews().any { it.url == url } }

    @Test
    fun finishedPageTurnsIntoReader() {
        register()
        openItem(needed)
        showing(neededUrl)
        // The page finishes once the app holds the item's reading state, which asks for a capture.
        advanceUntil { appState().web?.clientCapture?.status == "needed" }
        Shadow.extract<RenderedPageShadow>(webViews().single { it.url == neededUrl }).finishPage()
        advanceUntilText("正在生成阅读版，原网页可继续阅读")
        advanceUntilText("阅读版已就绪，可切换查看")
        rule.onNodeWithContentDescription("查看阅读版").performClick()
        advanceUntil { webViews().any { shadowOf(it).lastLoadDataWithBaseURL != null } }
        val reader = webViews().mapNotNull { shadowOf(it).lastLoadDataWithBaseURL }.single().data
        assertTrue(reader, "慢读并不是读得慢" in reader)
    }

    @Test
    fun manualCaptureThenUnchangedPage() {
        register()
        openItem(needed)
        showing(neededUrl)
        capture()
        advanceUntilText("正在生成阅读版，原网页可继续阅读")
        advanceUntilText("阅读版已就绪，可切换查看")
        // The original is still shown; the same page again changes nothing on the server.
        capture()
        advanceUntilText("已采集过这版页面，内容没有变化")
    }

    @Test
    fun manualCaptureRefusals() {
        register()
        // 409: the reading list's first save failed, so its source is not saved; after four tries
        // the app gives up with a notice.
        openItem("书单：十本关于城市的书")
        showing("$origin/pages/reading-list.html")
        capture()
        advanceUntilText("来源尚未保存完成，请稍后再采集")
        // 413: a page over 5 MiB is refused before it is sent.
        RenderedPageShadow.page = RenderedPageShadow.ARTICLE.replace("</article>", "<p>${"字".repeat(2 shl 20)}</p></article>")
        capture()
        advanceUntilText("当前页面过大，暂不能采集；仍可阅读原网页")
        RenderedPageShadow.page = RenderedPageShadow.ARTICLE

        // 404: an IT之家 article whose page moved to its mobile address, the same article to the app
        // but another page to the server.
        rule.onNodeWithContentDescription("返回收藏列表").performClick()
        // What 开始收进 in the ＋ dialog does; CollectShareTest drives the dialog itself.
        appState().collectShared("https://www.ithome.com/1/234/567.htm")
        showing("https://www.ithome.com/1/234/567.htm")
        webViews().single { it.url == "https://www.ithome.com/1/234/567.htm" }.loadUrl("https://m.ithome.com/html/1234567.htm")
        capture()
        advanceUntilText("当前网页与这条收藏不一致，请回到原文章再采集")
    }
}
