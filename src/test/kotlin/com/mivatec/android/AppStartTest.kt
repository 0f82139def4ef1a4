package com.mivatec.android

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/**
 * The README's start: MainActivity comes up on the sign-in screen with the update offer, then shows
 * a new account's library.
 */
class AppStartTest : AppTest() {
    @Test
    fun startsOnSignInThenShowsLibrary() {
        waitText("回来，继续阅读")
        rule.onNodeWithText("登录").assertExists()
        // The first start also finds the stub's newer release and offers it.
        waitText("发现新版本", substring = true)
        println("== MivaTec on $origin: sign-in screen ==\n" + screenText())
        click("稍后")
        register()
        println("== library ==\n" + screenText())
    }
}
