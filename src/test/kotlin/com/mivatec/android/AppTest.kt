package com.mivatec.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.mivatec.stub.StubServer
import java.nio.file.Paths
import java.util.UUID
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the real MainActivity under Robolectric against the server replacement of stubs/, which
 * runs once per test JVM on 127.0.0.1; the mivatec.*.origin properties point the app at it before
 * any app class reads BuildConfig.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        origin
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(MainLooperTestDispatcher())

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits for what no semantics node shows (views, files, intents); the main looper runs between checks. */
    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) = rule.waitUntil(timeout) { rule.waitForIdle(); condition() }

    /** The activity's AppState, the one its composition uses. */
    fun appState(): AppState = ViewModelProvider(rule.activity)[AppState::class.java]

    fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        rule.onAllNodesWithText(text, substring)[0].performClick()
    }

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    /** Registers a fresh account through the sign-in screen and waits for its library. */
    fun register(account: String = "reader-${UUID.randomUUID().toString().take(8)}", password: String = PASSWORD): String {
        click("还没有账户？注册")
        type("账号", account)
        type("密码", password)
        click("创建账户")
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("收藏")).fetchSemanticsNodes().isNotEmpty() && gone("创建账户") }
        return account
    }

    /** Every text on screen, in every window, one node a line. */
    fun screenText(): String = allText().joinToString("\n")

    companion object {
        /**
         * Android's HttpURLConnection sends PATCH (read state, notes); the JVM's, which Robolectric
         * hands the app, refuses it unless it is in its method list.
         */
        private fun allowPatch() {
            val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<*>
            if ("PATCH" !in methods) unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), arrayOf(*methods, "PATCH"))
        }

        const val PASSWORD = "correct horse battery"

        val origin: String by lazy {
            allowPatch()
            System.getProperty("mivatec.api.origin") ?: run {
                val server = StubServer.start(0, Paths.get("stubs/data"))
                "http://127.0.0.1:${server.port()}".also {
                    System.setProperty("mivatec.api.origin", it)
                    System.setProperty("mivatec.update.origin", it)
                }
            }
        }
    }
}
