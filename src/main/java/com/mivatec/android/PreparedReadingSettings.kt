/*
 * Renders the preparation settings screen from a PreparedReading state object. Three switches send
 * changes back through state.configure, each passing only its own named option. While preparation
 * is enabled, a status message and a collapsible queue summary appear below them. The summary
 * counts rows per stage, offers a retry when some have failed, and lists at most 50 rows ordered
 * by stage, with a note on how many are hidden.
 */
package com.mivatec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings and a bounded status view for silent scheduling/retry. */
@Composable
fun PreparedReadingSettings(state: PreparedReading) {
    // Only the queue's expanded flag is local; it survives recomposition but resets when this
    // composable leaves the composition.
    var showQueue by remember { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("预备阅读", fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text(
            "开启后，进入 App 就会在后台逐篇准备尚未补齐的网页收藏；阅读其他文章时也会继续，无需停留在此页面。" +
                "不会标为已读，也不改变你正在看的页面。",
        )
        PreparationSwitch("预备阅读", state.enabled) { state.configure(enabled = it) }
        PreparationSwitch("允许使用 Wi-Fi", state.wifi) { state.configure(wifi = it) }
        PreparationSwitch("允许使用蜂窝网络", state.cellular) { state.configure(cellular = it) }
        Text(
            "当前文章优先，页面切换时会短暂让路，稳定后继续准备其他收藏；播放或设备资源紧张时暂缓。" +
                "计费 Wi-Fi 按蜂窝选项处理；退出 App 后的运行受系统限制。",
            fontSize = 13.sp,
        )
        // Switching preparation off hides the message and queue entirely, even if rows remain in
        // state.
        if (state.enabled) {
            HorizontalDivider()
            Text(state.message)
            TextButton(onClick = { showQueue = !showQueue }) {
                Text(if (showQueue) "收起准备队列" else "查看准备队列")
            }
            if (showQueue) {
                // Stages with no rows are absent from the map and read as 0. For example, stages
                // WAITING, WAITING, FAILED give waiting 2, done 0, failed 1.
                val counts = state.rows.groupingBy { it.stage }.eachCount()
                val waiting = counts[PreparationStage.WAITING] ?: 0
                val done = counts[PreparationStage.DONE] ?: 0
                val failed = counts[PreparationStage.FAILED] ?: 0
                Text("等待 $waiting · 已准备 $done · 本轮未完成 $failed")
                if (state.rows.isEmpty()) Text("正在检查需要准备的收藏")
                if (failed > 0) TextButton({ state.retryFailures() }) { Text("重试同类失败") }
                // UNKNOWN rows get an explanatory note instead of a retry button.
                if ((counts[PreparationStage.UNKNOWN] ?: 0) > 0) Text("提交结果待确认的项目不会自动重传；你仍可打开原网页或手动保存全文。", fontSize = 13.sp)
                // The sort is stable, so rows of equal rank keep their list order. OPENING and
                // SUBMITTED rank 0, WAITING 1, FAILED and UNKNOWN 2, and every other stage,
                // including DONE, ranks 3.
                val visibleRows = state.rows
                    .sortedBy { when (it.stage) { PreparationStage.OPENING, PreparationStage.SUBMITTED -> 0; PreparationStage.WAITING -> 1; PreparationStage.FAILED, PreparationStage.UNKNOWN -> 2; else -> 3 } }
                    .take(50)
                visibleRows.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weight gives the title the remaining width so the stage label is
                        // never pushed off the row.
                        Text(row.title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(row.stage.label, fontSize = 13.sp)
                    }
                }
                // With 120 rows, 50 are shown and this line reports the other 70.
                if (state.rows.size > visibleRows.size) {
                    Text("另有 ${state.rows.size - visibleRows.size} 项已登记；队列仍会依次处理。", fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun PreparationSwitch(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    // A minimum height of 48dp keeps each switch row a comfortable touch target even with a short
    // label.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, change)
    }
}
