/*
 * Voice and video items download a playable copy into the app's private cache, and the shadowed
 * platform player only accepts files found there, so a shown duration or working play button shows
 * that the download happened. The easter-egg test calls FailingNetwork.install() first, so its
 * video hosts get a local 503. AboutEasterEggFixtureTest drives a separate fixture Activity: it
 * sets nextState before each retry and then checks the request count.
 */
package com.mivatec.android

import android.content.Context
import android.view.TextureView
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

/** Voice and video items, and the about easter egg. */
class MediaTest : AppTest() {
    private val cache = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "mivatec-private")

    /**
     * listFiles() returns null while the directory doesn't exist; orEmpty() turns that into an
     * empty list, so single() then fails with a clear message instead of a NullPointerException.
     */
    private fun cached() = cache.listFiles().orEmpty().toList()

    /** The platform player knows only files the app downloaded into its private cache. */
    private fun playCachedFiles(durationMs: Int) = ShadowMediaPlayer.setMediaInfoProvider { source ->
        MediaInfo(durationMs, 0).takeIf { cached().any { DataSource.toDataSource(it.path) == source } }
    }

    @Test
    fun voiceDownloadsItsPlaybackCopyAndPlays() {
        // A 5,000 ms duration is what the player label shows as 00:05.
        playCachedFiles(5_000)
        register()
        openFromChip("语音", "语音备忘")
        waitText("00:00 / 00:05")
        // The server's WAV conversion is what was downloaded, not the AIFF original.
        assertEquals("RIFF", String(cached().single().readBytes().copyOf(4)))
        pressDescribed("播放")
        waitDescribed("暂停")
    }

    @Test
    fun videoDownloadsItsFileAndGoesFullscreen() {
        playCachedFiles(8_000)
        register()
        openFromChip("视频", "测试短片")
        waitText("00:00 / 00:08")
        assertArrayEquals(seedAsset("clip.mp4"), cached().single().readBytes())
        // Exactly one TextureView across all windows means a single video surface is on screen.
        assertEquals(1, windowViews().count { it is TextureView })
        pressDescribed("全屏")
        waitDescribed("退出全屏")
        pressDescribed("退出全屏")
        waitDescribed("全屏")
    }

    @Test
    fun failedVoiceConversionIsRetried() {
        playCachedFiles(5_000)
        val account = register()
        (URL("$origin/stub/voice-conversion").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write(JSONObject().put("identifier", account).toString().toByteArray()) }
            assertEquals(200, responseCode)
        }
        openFromChip("语音", "语音备忘")
        waitText("这段语音暂时无法转换为可播放格式；原件仍安全保存。")
        click("重试转换")
        waitText("已重新安排语音转换，请稍后再打开")
        // Leaving the item and opening it again loads it afresh, and the rescheduled conversion
        // now gives the 5-second copy.
        pressDescribed("返回收藏列表")
        click("语音备忘")
        waitText("00:00 / 00:05")
    }

    @Test
    fun tripleTapOnAboutOpensTheEasterEggPlayer() {
        // Routes the sample-reader.example hosts to the local 503 proxy, so the player never
        // reaches an outside host.
        FailingNetwork.install()
        register()
        // The account icon is the second button beside the library title.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("收藏")))[1].performClick()
        click("检查更新")
        waitText("关于 MivaTec")
        // Two taps must not open the player; the third tap, below, does.
        repeat(2) { rule.onNodeWithText("关于 MivaTec").performClick() }
        rule.waitForIdle()
        assertTrue(gone("关闭"))
        rule.onNodeWithText("关于 MivaTec").performClick()
        waitText("关闭")
        waitUntil { windowViews().any { it is TextureView } }
        // Once the player is open, the about title appears in two nodes.
        assertEquals(2, rule.onAllNodesWithText("关于 MivaTec").fetchSemanticsNodes().size)
        click("关闭")
        // Closing counts as done only when the 关闭 button and every TextureView are gone.
        rule.waitUntil(15_000) { gone("关闭") && windowViews().none { it is TextureView } }
    }
}

/** The fixture Activity runs the easter egg on a fake loader and plays filesDir/easter-egg-fixture.mp4. */
@RunWith(RobolectricTestRunner::class)
class AboutEasterEggFixtureTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun fixtureShowsEachStateThenPlaysItsLocalFile() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val video = File(context.filesDir, "easter-egg-fixture.mp4").apply { writeBytes(seedAsset("clip.mp4")) }
        // The fixture file gets a 3,000 ms duration, which the player shows as 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), MediaInfo(3_000, 0))
        ActivityScenario.launch(AboutEasterEggFixtureActivity::class.java).use { scenario ->
            show("检查更新")
            repeat(3) { rule.onNodeWithText("关于 MivaTec").performClick() }
            show("正在打开…")
            show("彩蛋还在准备中，稍后再来看看")
            // onActivity runs on the activity's thread, so the next 重试 gets the error state.
            scenario.onActivity { it.nextState = "error" }
            rule.onNodeWithText("重试").performClick()
            show("彩蛋暂时无法打开，请稍后再试")
            scenario.onActivity { it.nextState = "ready" }
            rule.onNodeWithText("重试").performClick()
            show("00:00 / 00:03")
            rule.onNodeWithContentDescription("播放").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
            // Three requests: the triple tap, then one for each 重试.
            scenario.onActivity { assertEquals(3, it.requests) }
        }
    }
}
