package com.mivatec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val AccountPaper = Color(0xFFF8F7F3)
private val AccountInk = Color(0xFF1F2927)
private val AccountMuted = Color(0xFF68736F)
private val AccountDanger = Color(0xFF9E4339)

@Composable
fun PendingDeletionScreen(app: AppState) {
    var confirm by remember { mutableStateOf(false) }
    // Insets are applied before verticalScroll so they stay fixed outside the scrolled area, while
    // the 28dp padding sits inside and scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("账户注销中", fontSize = 28.sp, fontWeight = FontWeight.Medium)
        Text("冷静期内可以取消注销，恢复使用。", color = AccountMuted)
        // A deletionDueAt of zero or less counts as not yet known, so a placeholder shows instead
        // of a date.
        Text(if (app.deletionDueAt > 0) "预计清理时间：${accountDate(app.deletionDueAt)}" else "正在确认清理时间…", color = AccountMuted)
        app.error?.let { Text(it, color = AccountDanger) }
        // All three actions are disabled while app.busy is true.
        Button(onClick = { confirm = true }, enabled = !app.busy) { Text("取消注销") }
        TextButton(onClick = { app.loadDeletionStatus() }, enabled = !app.busy) { Text("重新检查") }
        TextButton(onClick = { app.signOut() }, enabled = !app.busy) { Text("退出登录") }
    }
    if (confirm) {
        // Cancelling takes two steps: the button above only opens this dialog, and cancelDeletion
        // runs from its confirm button after the dialog is closed.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("取消账号注销", color = AccountInk) },
            text = { Text("取消后，这个账号将恢复可以使用的状态。", color = AccountMuted) },
            confirmButton = {
                TextButton(onClick = { confirm = false; app.cancelDeletion() }) {
                    Text("取消注销", color = AccountInk)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("暂不取消", color = AccountInk) }
            },
            shape = RoundedCornerShape(8.dp),
            containerColor = AccountPaper,
            titleContentColor = AccountInk,
            textContentColor = AccountMuted,
        )
    }
}
