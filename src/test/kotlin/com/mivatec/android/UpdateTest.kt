/*
 * Exercises the client update check two ways. The first test drives the app: the automatic check
 * offers build 52, declining it keeps the next automatic check quiet, and only the button on the
 * update screen offers it again and hands the link to another app. The second test calls
 * ClientUpdateService directly with a fake transport that records the requested URL and answers
 * with a chosen status and body.
 */
package com.mivatec.android

import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Update check against the stub's release catalogue (newest preview build 52; the app is build 48). */
class UpdateTest : AppTest() {
    /**
     * The stub's link for build 52; the second test uses it as the valid download_url and derives
     * its bad links from it.
     */
    private val release = "https://client-download.vendor.example/android/preview/52/mivatec-preview-52.apk"

    @Test
    fun declinedBuildIsOfferedOnlyByAManualCheck() {
        // The first foreground checks on its own and offers build 52 even before sign-in.
        waitText("发现新版本 0.1.51-preview")
        click("稍后")
        rule.waitUntil { gone("发现新版本 0.1.51-preview") }

        // The next foreground checks again but keeps quiet about the declined build.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Dropping to CREATED and back to RESUMED leaves the foreground and returns to it, which
        // sets off the second automatic check.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        register()
        openUpdates()
        waitText("发现新版本")
        // Lets pending work settle, so the absence check can't pass only because the offer has not
        // been drawn yet.
        rule.waitForIdle()
        assertTrue(gone("发现新版本 0.1.51-preview"))
        waitText("当前版本 0.1.47-preview · 构建 48")

        // A manual check still offers it, and the download goes to an outside app.
        rule.onAllNodes(hasText("检查更新") and hasClickAction())[0].performClick()
        waitText("发现新版本 0.1.51-preview")
        waitText("可用版本 0.1.51-preview", substring = true)
        click("下载安装包")
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(release, started.dataString)
        rule.waitUntil { gone("发现新版本 0.1.51-preview") }
    }

    @Test
    fun catalogueRepliesThatBreakARuleReadAsUnavailable() {
        // Answers one catalogue reply: echo is the current_build the reply claims, status its HTTP
        // code, and the request is for build 48; check("no_release", null) sends "latest":null.
        fun check(state: String, latest: String?, echo: String = "48", status: Int = 200): ClientUpdate {
            var asked = ""
            val body = """{"platform":"android","channel":"preview","current_build":$echo,"state":"$state","latest":${latest ?: "null"}}"""
            return ClientUpdateService { asked = it; UpdateResponse(status, body) }.check(48).also {
                assertEquals("$origin/api/v1/client-updates/android?channel=preview&current_build=48", asked)
            }
        }
        // The defaults make a valid release: build 52, the stub's link and a 64-character
        // lowercase hex digest.
        fun latest(build: String = "52", url: String = release, sha: String = "a".repeat(64)) =
            """{"build":$build,"version":"0.1.51-preview","notes":"新版","download_url":"$url","sha256":"$sha"}"""

        assertEquals(ClientUpdate(UpdateStatus.AVAILABLE, ClientRelease(52, "0.1.51-preview", "新版", release)), check("update_available", latest()))
        assertEquals(UpdateStatus.CURRENT, check("up_to_date", latest("48")).status)
        assertEquals(UpdateStatus.AHEAD, check("current_ahead", latest("40")).status)
        assertEquals(ClientUpdate(UpdateStatus.EMPTY), check("no_release", null))
        // Each reply breaks one rule and reads as UNAVAILABLE: a 500 status, an echoed build that
        // is not exactly 48, a state that doesn't match the build or a present release, plain
        // http, a path with "..", another host, or an uppercase digest.
        listOf(
            check("update_available", latest(), status = 500),
            check("update_available", latest(), echo = "47"),
            check("update_available", latest(), echo = "48.0"),
            check("update_available", latest("48")),
            check("up_to_date", latest()),
            check("no_release", latest()),
            check("update_available", latest(url = release.replace("https:", "http:"))),
            check("update_available", latest(url = release.replace("/52/", "/52/../52/"))),
            check("update_available", latest(url = "https://downloads.elsewhere.example/mivatec.apk")),
            check("update_available", latest(sha = "A".repeat(64))),
        ).forEach { assertEquals(ClientUpdate(UpdateStatus.UNAVAILABLE), it) }
    }

    private fun openUpdates() {
        // The account icon is the second button beside the library title.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("收藏")))[1].performClick()
        click("检查更新")
    }
}
