package com.mivatec.android

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The README's start: MainActivity comes up on the sign-in screen, then shows a new account's library. */
class AppStartTest : AppTest() {
    @Test
    fun startsOnSignInThenShowsLibrary() {
        waitText("回来，继续阅读")
        rule.onNodeWithText("登录").assertExists()
        println("== MivaTec on $origin: sign-in screen ==\n" + screenText())
        register()
        println("== library ==\n" + screenText())
    }
}
