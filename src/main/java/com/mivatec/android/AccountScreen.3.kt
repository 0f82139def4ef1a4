package com.mivatec.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val AccountInk = Color(0xFF1F2927)
private val AccountMuted = Color(0xFF68736F)


/**
 * One menu entry with its label above its detail; unselected rows draw a transparent background.
 */
@Composable
private fun AccountMenuRow(
    entry: AccountSection,
    selected: Boolean,
    click: () -> Unit,
) {
    // Order matters: background and clickable come before padding, so the highlight and the touch
    // area span the padded row, not just the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFFEBEEE7) else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = click)
            .padding(horizontal = 10.dp, vertical = 16.dp),
    ) {
        Text(entry.label, color = AccountInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        Text(entry.detail, color = AccountMuted, fontSize = 13.sp)
    }
}
