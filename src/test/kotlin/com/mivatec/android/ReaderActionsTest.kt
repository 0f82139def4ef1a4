package com.mivatec.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Test

/** What can be done with the open item: its note, trash, restore and delete for good, and a failed save. */
class ReaderActionsTest : ReadingPaneTest() {
    private val text = "今天在地铁上读完了一本关于社区图书馆的小书。"

    private fun writeNote(note: String) {
        desc("我的备注")
        waitText("保存备注")
        rule.onNodeWithContentDescription("备注正文").performTextReplacement(note)
        click("保存备注")
    }

    @Test
    fun textItemShowsItsTextAndKeepsANoteOrItsFailedDraft() {
        val account = register()
        click(text, substring = true)
        // The list gives way to the item, which shows its whole text.
        rule.waitUntil(15_000) { gone("慢读的理由") }
        waitText("我想下个月去家附近的图书馆办一张证。", substring = true)
        writeNote("带上借书证")
        waitText("备注已保存")
        // The editor has closed and the note shows under the text.
        rule.waitUntil(5_000) { gone("保存备注") }
        waitText("带上借书证")
        // A note saved on another device moves the item's revision on, so this save is refused.
        val device = OtherDevice(account)
        val item = device.item(text)
        device.send("PATCH", "/items/${item.getString("id")}/note", JSONObject().put("note", "另一台设备的备注"), item.getInt("revision"))
        writeNote("带上借书证和购物袋")
        waitText("暂时未能保存，你的文字仍在这里，请重试。")
        rule.onNodeWithContentDescription("备注正文").assertTextContains("带上借书证和购物袋")
    }

    @Test
    fun trashRestoreAndDeleteForGoodFromRecentlyDeleted() {
        register()
        click(text, substring = true)
        menu("移到最近删除")
        waitText("已移入最近删除，30 天内可恢复")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("我想下个月去家附近的图书馆办一张证。", substring = true).fetchSemanticsNodes().isEmpty() }
        // The filter dialog's lifecycle choice lists what was trashed, beside the seed's own trashed text.
        desc("筛选")
        click("最近删除")
        waitText("一条已经删除的随手记")
        click(text, substring = true)
        menu("恢复收藏")
        waitText("已恢复收藏")
        click("一条已经删除的随手记")
        menu("永久删除")
        waitText("永久删除这条收藏？")
        click("永久删除")
        waitText("已提交永久删除任务")
        waitText("最近删除是空的")
    }

    @Test
    fun failedSaveIsRetriedAndItsReaderArrives() {
        register()
        // The seed's failed link sits tenth in the list, below the first screen.
        waitText("慢读的理由")
        rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("书单：十本关于城市的书"))
        click("书单：十本关于城市的书")
        menu("重新保存")
        waitText("已重新安排保存，请稍后刷新")
        // The open item's reader poll (every 8 s) finds the reader the new save built.
        later(8_000)
        waitText("阅读版已就绪，可切换查看")
        desc("查看阅读版")
        reader("从一条街的早晨写到深夜")
    }
}
