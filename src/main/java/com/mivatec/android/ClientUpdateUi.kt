/*
 * Reads the installed app's build number and version name, pairs them with a private preferences
 * store for a declined build, and wraps both in a ClientUpdateState. ClientUpdatePrompt shows a
 * dialog only while that state has a prompt release. Confirming checks the download URL, opens it
 * in another app and dismisses the dialog; any failure is reported back to the state.
 */
package com.mivatec.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

fun clientUpdates(context: Context, scope: CoroutineScope): ClientUpdateState {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // The long version code exists only from API 28; older devices widen the int versionCode
    // instead.
    val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    val preferences = context.getSharedPreferences("client_updates_preview", Context.MODE_PRIVATE)
    // declinedBuild reads 0 when nothing is stored; decline stores its argument with apply(),
    // which writes to disk asynchronously.
    return ClientUpdateState(
        build = build,
        version = packageInfo.versionName ?: "",
        scope = scope,
        declinedBuild = { preferences.getLong("declined_build", 0L) },
        decline = { preferences.edit().putLong("declined_build", it).apply() },
    )
}
@Composable
fun ClientUpdatePrompt(state: ClientUpdateState) {
    // With no pending release, nothing is composed.
    val release = state.prompt ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = state::dismiss,
        title = { Text("发现新版本 ${release.version}") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(release.notes)
                Text("\n体验版 · 构建 ${release.build}\n下载后由你确认安装，不会自动升级。")
                state.downloadError?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                try {
                    // A false check makes require throw IllegalArgumentException. The catch below
                    // sends both a rejected URL and a failed startActivity to downloadFailed.
                    require(trustedUpdateDownload(release.downloadUrl))
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
                    // Dismissing only after startActivity returns keeps the dialog open to show
                    // the error when the launch fails.
                    state.dismiss()
                } catch (e: Exception) { state.downloadFailed() }
            }) { Text("下载安装包") }
        },
        dismissButton = { TextButton(onClick = state::dismiss) { Text("稍后") } }
    )
}
