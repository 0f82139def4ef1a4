package com.mivatec.android

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Prepared reading (J31) from the account centre's 预备阅读 section. The unread links of the seed
 * are, in list order: 慢读的理由 (its reader came from the server), 社区图书馆的第二种用法 (needs the
 * phone's capture), the reading list, then generated links. Robolectric's network is mobile, so
 * the tests allow cellular.
 */
class PreparedReadingTest : RenderedPageTest() {
    private val needed = "社区图书馆的第二种用法"
    private val neededUrl = "https://www.example.com/articles/neighbourhood-library"

    @Before
    fun pagesFinish() {
        RenderedPageShadow.finishLoads = true
    }

    private fun openPrepare() {
        // The account icon is the second button beside the library title.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("收藏")))[1].performClick()
        click("预备阅读")
        waitText("允许使用蜂窝网络")
    }

    /** The section's switches in order: 预备阅读, 允许使用 Wi-Fi, 允许使用蜂窝网络. */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    private fun enable() {
        switch(2).performClick()
        switch(0).performClick()
        click("查看准备队列")
    }

    /** A queue row shows its title, then its stage. */
    private fun stage(title: String): String? = allText().let { it.getOrNull(it.indexOf(title) + 1) }

    @Test
    fun preparesUnreadLinkUntilReady() {
        register()
        openPrepare()
        enable()
        advanceUntil { stage(needed) == "已准备" }
        assertEquals("无需准备", stage("慢读的理由"))
        assertTrue(neededUrl in RenderedPageShadow.loads)
    }

    @Test
    fun switchedOffPreparesNothingAfterRestart() {
        register()
        openPrepare()
        switch(0).assertIsOff()
        switch(1).assertIsOn()
        switch(2).assertIsOff()
        enable()
        advanceUntil { neededUrl in RenderedPageShadow.loads }
        switch(0).performClick()

        // A new start of the app: the view model goes, the activity comes back.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        waitText("收藏")
        openPrepare()
        switch(0).assertIsOff()
        switch(2).assertIsOn()
        RenderedPageShadow.loads.clear()
        advance(10_000)
        assertEquals(emptyList<String>(), RenderedPageShadow.loads)
    }

    @Test
    fun holdsBackWhileTouchedOrPlaying() {
        register()
        openPrepare()
        rule.activity.beginVideoFullscreen()
        enable()
        waitText("正在播放，暂缓准备")
        advance(3_000)
        assertEquals("等待准备", stage("慢读的理由"))
        assertTrue(RenderedPageShadow.loads.isEmpty())

        // Playback ends just after a touch: the next start waits 900 ms from the touch.
        val now = SystemClock.uptimeMillis()
        rule.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        rule.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 4f, 4f, 0))
        rule.activity.endVideoFullscreen()
        advance(600)
        assertEquals("等待准备", stage("慢读的理由"))
        advanceUntil { stage("慢读的理由") == "无需准备" }
    }

    @Test
    fun failedRowsRetried() {
        // The first visit finds no article body.
        RenderedPageShadow.page = ""
        register()
        openPrepare()
        enable()
        advanceUntil { stage(needed) == "本轮未完成" }
        RenderedPageShadow.page = RenderedPageShadow.ARTICLE
        click("重试同类失败")
        advanceUntil { stage(needed) == "已准备" }
    }
}
