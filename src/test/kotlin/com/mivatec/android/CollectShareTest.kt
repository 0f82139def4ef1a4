package com.mivatec.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Collecting what ＋ and other apps' Share Sheet hand over, and the list beside the reader on a wide screen. */
class CollectShareTest : AppTest() {
    private var launchIntent: Intent? = null

    /** The rule's scenario follows only an activity whose intent still matches the one it launched. */
    @After
    fun restoreLaunchIntent() {
        launchIntent?.let { rule.activity.intent = it }
    }

    /** Delivers an ACTION_SEND text/plain share to the running activity, as Android does for singleTop. */
    private fun share(text: String, from: String? = null) {
        launchIntent = launchIntent ?: rule.activity.intent
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        from?.let { intent.putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://$it") }
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        rule.waitForIdle()
    }

    /** Types into the ＋ dialog and starts collecting. */
    private fun collect(text: String) {
        rule.onNodeWithText("＋").performClick()
        rule.onNodeWithText("开始收进").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("开始收进").performClick()
    }

    // A wrap-content dialog window is measured at the platform's preferred dialog width and then
    // at full width on each layout pass. On a normal screen (320dp) the ＋ dialog's text field does
    // not fit the first, and under Robolectric the test harness keeps asking for layout, so Compose
    // never idles with the dialog open. A large screen prefers 440dp, wider than this phone, so
    // the window is measured once.
    @Test
    @Config(qualifiers = "w411dp-h891dp-large")
    fun collectsALinkAndATextFromThePlusDialog() {
        register()
        collect("值得一读 $origin/pages/reading-list.html")
        // On a phone the collected item opens in place of the list.
        waitDescribed("返回收藏列表")
        assertTrue(gone("慢读的理由"))
        assertEquals("$origin/pages/reading-list.html", appState().selected?.url)
        rule.onNodeWithContentDescription("返回收藏列表").performClick()
        waitText("值得一读")
        // The notices of the first collect run out, so the second 已收藏 is a new one: the same
        // text shown again would keep the first one's 3.5 second timer.
        rule.mainClock.advanceTimeBy(3_500)

        collect("随手记：周末去河边走走")
        waitText("已收藏")
        // Title and body of the opened text.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("随手记：周末去河边走走").fetchSemanticsNodes().size == 2 }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rule.activity.requestedOrientation)
    }

    @Test
    fun shareWhileSignedOutIsCollectedAfterSignInThenReturnsToTheSource() {
        waitText("回来，继续阅读")
        share("   ")
        assertTrue(gone("登录后会把刚分享的内容收进你的账户。"))

        shadowOf(rule.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "随手笔记" }
        })
        share("慢慢来，比较快。", from = "com.example.notes")
        waitText("登录后会把刚分享的内容收进你的账户。")
        register()
        waitText("已收藏")
        waitText("慢慢来，比较快。")
        click("返回随手笔记")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun stayingAfterAShareResetsTheFiltersAndTheListTop() {
        register()
        click("文字")
        rule.waitUntil(15_000) { gone("慢读的理由") }
        share("在 MivaTec 里留一段话")
        click("留在 MivaTec")
        waitText("慢读的理由")

        rule.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(25)
        rule.waitUntil { gone("收藏") }
        share("再留一段话")
        click("留在 MivaTec")
        waitText("收藏")
        waitText("再留一段话")
    }

    @Test
    fun failedShareOffersRetryAndCanBeDismissed() {
        register()
        // The server refuses links over 4096 characters.
        share("太长的链接 https://www.example.com/${"a".repeat(4100)}")
        waitText(MainActivityStrings.SHARE_FAILURE_TITLE)
        waitText("链接格式不正确")
        click("重试")
        waitText(MainActivityStrings.SHARE_FAILURE_TITLE)
        click(MainActivityStrings.SHARE_FAILURE_DISMISS)
        rule.waitUntil { gone(MainActivityStrings.SHARE_FAILURE_TITLE) }
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideScreenShowsTheListBesideTheFirstItem() {
        register()
        // The first item opens by itself once the list has arrived.
        waitDescribed("收起收藏列表")
        assertEquals("慢读的理由", appState().selected?.title)
        val list = rule.onNodeWithText("慢读的理由").fetchSemanticsNode().boundsInRoot
        val toolbar = rule.onNodeWithContentDescription("收起收藏列表").fetchSemanticsNode().boundsInRoot
        assertTrue(list.right <= toolbar.left)
        assertTrue(gone("选择一条收藏开始阅读"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, rule.activity.requestedOrientation)
    }
}
