package com.mivatec.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Confirms a save from another app's Share Sheet. A fallback save kept only the shared link, since
 * the article address could not be resolved.
 */
@Composable
internal fun ShareSavedDialog(
    confirmation: ShareConfirmation,
    onReturnToSource: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(painterResource(R.drawable.ic_share_saved), contentDescription = null, Modifier.size(28.dp), tint = Accent)
        },
        title = { Text(if (confirmation.fallback) "已收藏原链接，文章地址暂未解析成功" else "已收藏") },
        confirmButton = {
            TextButton(onClick = onReturnToSource) { Text(shareReturnLabel(confirmation.sourceName)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("留在 MivaTec") }
        },
        shape = RoundedCornerShape(7.dp),
    )
}

// A share whose source app is unknown gets the generic label.
internal fun shareReturnLabel(sourceName: String?): String =
    sourceName?.takeIf(String::isNotBlank)?.let { "返回$it" } ?: "返回上一个应用"
