package com.mivatec.android

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account centre: overview and refresh, helpers and their binding codes, the AI switch, security. */
class AccountCentreTest : AppTest() {
    /** Declines the update the first start offers, then registers a fresh account. */
    private fun start(): String {
        waitText("发现新版本", substring = true)
        click("稍后")
        rule.waitUntil { gone("稍后") }
        return register()
    }

    /** The account icon: the second button beside the library title. */
    private fun openAccount() {
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("收藏")))[1].performClick()
        waitText("你的账户")
    }

    /** Clicks the button with this text once it is enabled, scrolled into view where it scrolls. */
    private fun press(text: String) {
        val button = hasText(text) and hasClickAction() and isEnabled()
        rule.waitUntil(15_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(button).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Confirms the open dialog with its action button. */
    private fun confirm(label: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(label) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    /** Replaces the text of the field with this label. */
    private fun retype(label: String, value: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().apply { performTextClearance(); performTextInput(value) }
    }

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    private fun signIn(account: String, password: String) {
        waitText("回来，继续阅读")
        type("账号", account)
        type("密码", password)
        click("登录")
    }

    /** The shown binding code: the line under its pending label. */
    private fun shownCode(): String {
        waitText("等待小助手收到绑定码")
        return screenText().lines().let { it[it.indexOf("等待小助手收到绑定码") + 1] }
    }

    /** Plays the helper app receiving the code. */
    private fun consume(code: String) {
        val connection = URL("$origin/stub/bindings/consume").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"code":"$code"}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun overviewShowsAccountAndRefreshReloadsIt() {
        val account = start()
        openAccount()
        waitText(account)
        waitText("当前邮箱未验证")
        // A helper bound while the helpers page is away shows only after 刷新.
        click("收集小助手")
        press("获取这个小助手的绑定码")
        val code = shownCode()
        back()
        waitText("你的账户")
        consume(code)
        click("收集小助手")
        waitText("还没有连接的小助手")
        assertTrue("the code is dropped on leaving the page", gone("等待小助手收到绑定码"))
        press("刷新")
        waitText("已绑定")
        back()
        press("退出登录")
        confirm("退出登录")
        waitText("回来，继续阅读")
    }

    @Test
    fun bindingCodeIsPolledToConsumedAndTheBindingDisconnects() {
        start()
        openAccount()
        click("收集小助手")
        waitText("聊天收集小助手")
        press("获取这个小助手的绑定码")
        val code = shownCode()
        assertEquals(8, code.length)
        // 复制 puts the code on the clipboard, marked sensitive so the clipboard preview hides it.
        press("复制")
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        consume(code)
        rule.mainClock.advanceTimeBy(5_000)
        waitText("绑定成功")
        assertTrue("a consumed code is no longer shown", gone(code))
        waitText("已绑定")
        press("断开连接")
        waitText("断开 聊天收集小助手？")
        confirm("断开连接")
        waitText("已断开；已有收藏保留")
        waitText("已断开")
        assertTrue(gone("断开连接"))
    }

    @Test
    fun aiSwitchProcessingAndClearing() {
        start()
        openAccount()
        click("AI 整理")
        waitText("当前已关闭")
        press("同意并开启 AI")
        confirm("同意并开启")
        waitText("AI 已开启；旧收藏不会自动处理")
        waitText("当前已开启")
        press("处理已有收藏")
        confirm("确认处理")
        waitText("已排入", substring = true)
        press("清除 AI 结果")
        confirm("清除 AI 结果")
        waitText("AI 整理结果已清除；原文和备注保留")
        // Cancelling a confirmation leaves the switch as it is.
        press("关闭 AI")
        click("取消")
        rule.waitForIdle()
        assertTrue(gone("关闭 AI 整理？"))
        waitText("当前已开启")
        press("关闭 AI")
        confirm("关闭 AI")
        waitText("AI 已关闭；已有结果保留")
        waitText("当前已关闭")
    }

    @Test
    fun passwordChangeChecksItsInputThenEndsTheSession() {
        val account = start()
        openAccount()
        click("账户安全")
        retype("当前密码", "not the password at all")
        // Eight emoji are sixteen UTF-16 units but eight characters: too short.
        retype("新密码", "🔒".repeat(8))
        retype("确认新密码", "🔒".repeat(8))
        press("修改密码")
        waitText("新密码需为 15～128 个字符")
        retype("新密码", "another long passphrase")
        retype("确认新密码", "another long passphrase!")
        press("修改密码")
        waitText("两次输入的新密码不一致")
        assertTrue("no confirmation for a refused password", gone("修改密码并重新登录？"))
        // A wrong current password is refused by the server without ending the session.
        retype("确认新密码", "another long passphrase")
        press("修改密码")
        confirm("确认修改")
        waitText("未能完成：当前密码不正确。可稍后刷新或重试。")
        assertTrue(gone("回来，继续阅读"))
        retype("当前密码", PASSWORD)
        press("修改密码")
        confirm("确认修改")
        waitText("密码已修改，所有设备需重新登录")
        signIn(account, "another long passphrase")
        rule.waitUntil(15_000) { gone("回来，继续阅读") && !gone("收藏") }
    }

    @Test
    fun logoutAllAndDeletionRequestEndTheSession() {
        val account = start()
        openAccount()
        click("账户安全")
        press("退出所有设备")
        confirm("退出所有设备")
        waitText("已退出所有设备")
        signIn(account, PASSWORD)
        rule.waitUntil(15_000) { gone("回来，继续阅读") && !gone("收藏") }
        openAccount()
        click("账户安全")
        retype("输入密码确认注销", PASSWORD)
        press("申请注销")
        confirm("申请注销")
        waitText("注销申请已提交，7 天内可登录取消")
    }
}
