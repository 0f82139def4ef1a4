package com.mivatec.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Collecting from the ＋ dialog and from other apps' Share Sheet, and the two-pane layout. */
class CollectShareTest : AppTest() {
    private var launchIntent: Intent? = null

    /** The rule's scenario follows only an activity whose intent matches its launch intent. */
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

    private fun waitDesc(description: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    private fun collect(text: String) {
        click("＋")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("开始收进")
    }

    @Test
    fun probe() {
        click("稍后")
        register()
        click("＋")
        try { rule.onNode(hasSetTextAction()).performTextInput("值得一读 $origin/pages/reading-list.html"); println("PROBE plain ok") } catch (e: Throwable) { println("PROBE plain fail $e") }
        rule.mainClock.autoAdvance = false
        try { rule.onNode(hasSetTextAction()).performTextInput("值得一读 $origin/pages/reading-list.html"); println("PROBE manual ok") } catch (e: Throwable) { println("PROBE manual fail $e") }
        println(screenText())
    }

    @Test
    fun collectsALinkAndATextFromThePlusDialog() {
        println("TEST collectsALinkAndATextFromThePlusDialog")
        // The launch's update prompt is answered first, as it would be on screen.
        click("稍后")
        register()
        println(screenText())
        collect("值得一读 $origin/pages/reading-list.html")
        waitText("已收藏")
        // On a phone the collected item opens in place of the list.
        waitText("127.0.0.1")
        println(screenText())
        rule.onNodeWithContentDescription("返回收藏列表").performClick()
        waitText("值得一读")
        collect("随手记：周末去河边走走")
        waitDesc("返回收藏列表")
        println(screenText())
    }

    @Test
    fun shareWhileSignedOutIsCollectedAfterSignInThenReturnsToTheSource() {
        println("TEST shareWhileSignedOutIsCollectedAfterSignInThenReturnsToTheSource")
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
        println("TEST stayingAfterAShareResetsTheFiltersAndTheListTop")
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
    @Config(qualifiers = "w900dp-h700dp")
    fun wideScreenShowsListAndFirstItemSideBySide() {
        println("TEST wideScreenShowsListAndFirstItemSideBySide")
        register()
        println(screenText())
        waitDesc("收起收藏列表")
        println(screenText())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, rule.activity.requestedOrientation)
    }
}
