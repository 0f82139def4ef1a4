package com.mivatec.android

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The page's "MivatecFile" object. Progress is stored only after sanitizing, and nothing is
 * written once the viewer has been torn down.
 */
private class LocalOfficeProgress(
    private val active: AtomicBoolean,
    private val preferences: SharedPreferences,
    private val key: String,
) {
    @JavascriptInterface
    fun saveProgress(raw: String) {
        if (!active.get()) return
        sanitizeOfficeProgress(raw)?.let { preferences.edit().putString("$key:office", it).apply() }
    }
}

// Reads a docx or pptx in a WebView that can reach only the bundled reader and this one file.
// The file is validated first, off the main thread; a refused file shows why and leaves opening
// it to another app.
@Composable
fun LocalOfficeDocument(file: File, format: String, preferences: SharedPreferences, progressKey: String, modifier: Modifier) {
    val check by produceState<Pair<Boolean, String?>?>(null, file, format) {
        value = withContext(Dispatchers.IO) { checkLocalOffice(file, format) }
    }
    val result = check
    when {
        result == null -> Column(modifier.padding(24.dp)) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("正在检查文件…", Modifier.padding(vertical = 12.dp))
        }
        !result.first -> Text(result.second.orEmpty(), modifier.padding(24.dp), color = Muted)
        else -> LocalOfficePage(file, format, preferences, progressKey, modifier)
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun LocalOfficePage(file: File, format: String, preferences: SharedPreferences, progressKey: String, modifier: Modifier) {
    val context = LocalContext.current
    // A retry after the page's process died builds a fresh WebView.
    var attempt by remember(file, format) { mutableIntStateOf(0) }
    val error = remember(file, format, attempt) { mutableStateOf<String?>(null) }
    val active = remember(file, format, attempt) { AtomicBoolean(true) }
    val view = remember(file, format, attempt) {
        LocalOfficeWebView(context, active).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            webViewClient = LocalOfficeClient(active, file, context, format, preferences, progressKey, error)
            addJavascriptInterface(LocalOfficeProgress(active, preferences, progressKey), "MivatecFile")
            loadUrl("https://local-office.reader.example/index.html")
        }
    }
    DisposableEffect(view) { LocalOfficeDisposable(view, this, active) }
    val message = error.value
    if (message != null) {
        Column(modifier.padding(24.dp)) {
            Text(message, color = Muted)
            TextButton(onClick = { attempt++ }) { Text("重新尝试") }
        }
    } else {
        AndroidView(factory = { view }, modifier = modifier)
    }
}
