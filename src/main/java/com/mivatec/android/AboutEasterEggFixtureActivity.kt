/*
 * Provides a test screen that shows update text and the about easter egg. A fake loader backs the
 * easter egg and uses nextState to decide what it returns. Tests can set nextState to pick the
 * outcome and read requests to count how many loads ran.
 */
package com.mivatec.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

class AboutEasterEggFixtureActivity : ComponentActivity() {
    /**
     * This is assigned only once the first composition runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var egg: AboutEasterEggState
    var requests = 0
    var nextState = "unavailable"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme {
            val scope = rememberCoroutineScope()
            // remember keeps one state object across recompositions. The lambda reads nextState on
            // each call, so changes made later still take effect.
            egg = remember { AboutEasterEggState(scope) {
                requests += 1
                delay(700)
                if (nextState == "error") throw IOException("fixture")
                // The URL and mime type here pass trustedAboutVideoUrl, so a "ready" state parses
                // into a video.
                JSONObject().put("state", nextState).put("title", "关于 Sample Reader").put("video", JSONObject().put("url", "https://www.sample-reader.example/easter-eggs/fixture.mp4").put("mime_type", "video/mp4"))
            } }
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(22.dp), Arrangement.Top, Alignment.Start) {
                Text("检查更新", style = MaterialTheme.typography.headlineSmall); Text("当前版本 · 本地测试"); Text("体验版更新可以自行选择，不影响继续阅读。")
                // The first lambda argument is ignored, and playback always uses a local file
                // under filesDir.
                AboutMivatecEasterEgg(egg) { _, height -> PrivateMediaPlayer(File(filesDir, "easter-egg-fixture.mp4"), true, height) }
            }
        } }
    }
}
