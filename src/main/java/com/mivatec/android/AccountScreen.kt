package com.mivatec.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val AccountPaper = Color(0xFFF8F7F3)

private val AccountInk = Color(0xFF1F2927)

private val AccountMuted = Color(0xFF68736F)

private val AccountAccent = Color(0xFF315A4E)

private val AccountDanger = Color(0xFF9E4339)

/**
 * Date takes milliseconds, so the seconds are multiplied by 1000. Zero or negative seconds show
 * placeholder text instead of a date.
 */
fun accountDate(seconds: Long): String = if (seconds <= 0L) "暂无记录" else SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(seconds * 1000))

@Composable
fun AccountScreen(app: AppState, onClose: () -> Unit) {
    // Only the listed roles are overridden. Every other color is inherited from the enclosing
    // theme.
    val scheme = MaterialTheme.colorScheme.copy(
        primary = AccountAccent,
        onSurface = AccountInk,
        onSurfaceVariant = AccountMuted,
        outline = Color(0xFFABB5AE),
        outlineVariant = Color(0xFFE2E3DB),
        surfaceContainerHighest = AccountPaper,
        surfaceContainerLow = Color(0xFFEBEEE7)
    )
    // The nested theme applies this palette only inside the account content.
    MaterialTheme(colorScheme = scheme) { AccountContent(app, onClose) }
}
