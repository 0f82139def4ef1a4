package com.mivatec.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** The library list: type chips, search, paging past the first 30 and pull-to-refresh. */
class LibraryTest : SessionAppTest() {
    @Test
    fun typeChipAndSearchNarrowTheList() {
        register()
        click("图片")
        waitText("色彩测试图")
        rule.waitUntil(15_000) { gone("慢读的理由") }
        waitText("傍晚的港口")
        assertTrue(gone("测试短片"))
        click("全部")
        waitText("慢读的理由")

        headerIcon(0).performClick()
        search("港口")
        rule.waitUntil(15_000) { gone("慢读的理由") }
        waitText("傍晚的港口")
        assertTrue(gone("色彩测试图"))

        rule.onNode(hasSetTextAction()).performTextClearance()
        search("没有这样的收藏词")
        waitText("没有找到符合条件的收藏")
    }

    @Test
    fun recentlyDeletedOpensAfterASearchWasClosed() {
        register()
        headerIcon(0).performClick()
        search("灯塔")
        // Back keys keep the app in keyboard mode. One may first take focus out of the search, then
        // one closes it, and focus rests on a type chip, which 最近删除 hides.
        while (rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()) {
            Espresso.pressBack()
            rule.waitForIdle()
        }
        rule.onNodeWithContentDescription("筛选").performClick()
        click("最近删除")
        waitText("一条已经删除的随手记")
        // The filter button counts 最近删除 as one filter, and drops the count again for 收藏.
        pressDescribed("筛选，已启用 1 项")
        click("收藏")
        waitDescribed("筛选")
    }

    @Test
    fun scrollingToTheEndLoadsTheItemsPast30() {
        register()
        // The newest 30 end with the 21st generated link; the 1st is on the next page.
        waitText("慢读的理由")
        rule.waitUntil(20_000) {
            libraryList().performTouchInput { swipeUp() }
            !gone("每日札记 · 第 1 篇")
        }
        assertTrue(gone("加载未完成，点此重试"))
    }

    @Test
    fun pullToRefreshShowsWhatAnotherClientSaved() {
        val account = register()
        StubClient(account).post(
            "/api/v1/mobile/collect",
            JSONObject().put("client_request_id", UUID.randomUUID().toString()).put("kind", "text").put("text", "从电脑上收进来的一句话"),
        )
        assertTrue(gone("从电脑上收进来的一句话"))
        pullToRefresh()
        waitText("从电脑上收进来的一句话", substring = true)
    }

    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }
}
