/*
 * Shows a bottom sheet with the AI analysis of one library item. A keyed effect loads the analysis
 * JSON through state.api, and the body branches on its "state" field: it shows either the summary,
 * its evidence and related items with feedback buttons, or a status message. Every feedback button
 * goes through the local submit helper, which allows one action at a time and, on success, bumps
 * refreshNonce so the effect reloads the analysis. All local state is remembered per item id, so
 * opening the sheet for a different item starts again from a loading state.
 */
package com.mivatec.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sheet palette: AiInk is used for primary content, AiMuted for secondary and status text, and
 * AiPaper as the sheet background.
 */
private val AiInk = Color(0xFF1F2927)
private val AiMuted = Color(0xFF68736F)
private val AiPaper = Color(0xFFFCFBF7)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSummarySheet(item: LibraryItem, state: AppState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Its only role is to key the LaunchedEffect below; incrementing it, from submit or the
    // refresh button, cancels any running load and starts a new one.
    var refreshNonce by remember(item.id) { mutableIntStateOf(0) }
    var analysis by remember(item.id) { mutableStateOf<JSONObject?>(null) }
    var error by remember(item.id) { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the loading text instead of the empty-result text
    // before the effect has run.
    var loading by remember(item.id) { mutableStateOf(true) }
    var acting by remember(item.id) { mutableStateOf(false) }
    var actionError by remember(item.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs one user action in the composition's coroutine scope. On success it posts the message
    // as the app notice and triggers a reload. On failure it keeps the sheet open and shows the
    // error under the disclaimer.
    fun submit(message: String, action: suspend () -> Unit) {
        // Drops taps that arrive while another action is still running; the buttons are also
        // disabled through acting, but a tap can land before recomposition.
        if (acting) return
        acting = true
        actionError = null
        scope.launch {
            try {
                action()
                state.notice = message
                // Reloads the analysis so the updated feedback state returned by the server is
                // what gets drawn.
                refreshNonce += 1
            } catch (e: Exception) {
                actionError = e.message ?: "操作未完成，请稍后重试"
            } finally {
                acting = false
            }
        }
    }

    // Restarts whenever the item or refreshNonce changes. The previous analysis is not cleared, so
    // a failed reload shows the error text because the error branch is checked before analysis.
    LaunchedEffect(item.id, refreshNonce) {
        loading = true
        error = null
        try {
            analysis = state.api.itemAnalysis(item.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "暂时无法读取 AI 整理"
        } finally {
            // A cancelled load leaves the flag to the load that replaced it.
            if (isActive) loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = AiPaper,
    ) {
        // Caps the sheet content at 650dp and scrolls beyond that, because the relations list can
        // grow without limit.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 23.dp, vertical = 9.dp)
        ) {
            Text("AI 整理", color = AiInk, fontSize = 24.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text("与原文、你的备注分开保存 · 以原文为准", color = AiMuted, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))

            // Order matters: loading hides everything, including the action buttons, and an error
            // wins over any older analysis still held in state.
            when {
                loading -> Text("正在读取…", color = AiMuted)
                error != null -> Text(error ?: "读取失败", color = AiMuted)
                analysis == null -> Text("暂无结果", color = AiMuted)
                else -> {
                    // Delegated state cannot be smart-cast, so the null check above is repeated
                    // with !!. This branch runs only when analysis is non-null.
                    val result = analysis!!
                    val analysisState = result.optString("state")
                    // Only these two states carry a summary; every other value is turned into a
                    // status message by aiMessage.
                    if (analysisState == "ready" || analysisState == "partial") {
                        val feedback = result.optString("feedback_state")
                        // Rejected or hidden feedback replaces the summary with a notice, and only
                        // a restore button is offered.
                        val feedbackResolved = feedback in setOf("rejected", "hidden")
                        if (feedbackResolved) {
                            Text("你已隐藏或否定这段概括；如需重新查看，可以恢复显示。", color = AiMuted)
                        } else {
                            Text(result.optString("summary"), color = AiInk, fontSize = 18.sp, lineHeight = 29.sp)
                            val evidence = result.optString("evidence")
                            if (evidence.isNotBlank()) {
                                Spacer(Modifier.height(16.dp))
                                Text("依据原文", color = AiMuted, fontSize = 12.sp)
                                Text("「$evidence」", color = AiMuted, fontSize = 14.sp, lineHeight = 22.sp)
                            }
                        }
                        if (feedbackResolved) {
                            TextButton(
                                onClick = {
                                    submit("已恢复 AI 概括") { clearInsight(state, item) }
                                },
                                enabled = !acting,
                            ) { Text("恢复 AI 概括") }
                        } else {
                            // Confirmation only changes the button label. The current feedback
                            // value is passed to feedbackInsight along with the item.
                            val confirmed = feedback == "confirmed"
                            TextButton(
                                onClick = {
                                    submit("已确认这段 AI 概括") { feedbackInsight(state, item, feedback) }
                                },
                                enabled = !acting,
                            ) { Text(if (confirmed) "✓ 符合我的理解" else "符合我的理解") }
                            TextButton(
                                onClick = {
                                    submit("已标记 AI 概括有误") { rejectInsight(state, item) }
                                },
                                enabled = !acting,
                            ) { Text("这段理解有误") }
                            TextButton(
                                onClick = {
                                    submit("已隐藏 AI 概括") { hideInsight(state, item) }
                                },
                                enabled = !acting,
                            ) { Text("不显示这段") }
                        }
                        // A partial result shows the same controls as a ready one, plus a note
                        // that only part of the text was processed.
                        if (analysisState == "partial") {
                            Spacer(Modifier.height(12.dp))
                            Text("只整理了当前可用的部分文字。", color = AiMuted, fontSize = 13.sp)
                        }
                        // optJSONArray yields null for a missing or non-array field, so the
                        // section is drawn only for a non-empty array.
                        val relations = result.optJSONArray("relations")
                        if (relations != null && relations.length() > 0) {
                            Spacer(Modifier.height(19.dp))
                            HorizontalDivider()
                            Spacer(Modifier.height(15.dp))
                            Text("与你的收藏有关", color = AiInk, fontSize = 16.sp)
                            repeat(relations.length()) { index ->
                                val relation = relations.optJSONObject(index) ?: return@repeat
                                val relationId = relation.optString("item_id")
                                Spacer(Modifier.height(10.dp))
                                Text(relation.optString("reason"), color = AiInk, fontSize = 14.sp)
                                val relationEvidence = relation.optString("evidence")
                                if (relationEvidence.isNotBlank()) {
                                    Text("依据：「$relationEvidence」", color = AiMuted, fontSize = 12.sp)
                                }
                                // Without an item id there is nothing to open or give feedback on,
                                // so only the reason and evidence are shown.
                                if (relationId.isNotBlank()) {
                                    // Dismisses the sheet before asking the app state to open the
                                    // related item. This button is not gated by acting.
                                    TextButton(
                                        onClick = {
                                            onDismiss()
                                            state.openRelated(relationId)
                                        },
                                    ) { Text("Open in /biji 打开") }
                                    TextButton(
                                        onClick = {
                                            submit("关联判断已保存") { toggleRelationFeedback(state, item, relationId, relation) }
                                        },
                                        enabled = !acting,
                                    ) {
                                        // Shows a check mark when this relation's feedback_state
                                        // is "confirmed"; the relation object itself is also
                                        // passed to toggleRelationFeedback.
                                        Text(
                                            if (relation.optString("feedback_state") == "confirmed") "✓ 关联成立" else "关联成立"
                                        )
                                    }
                                    TextButton(
                                        onClick = {
                                            submit("已排除这条关联") { rejectRelation(state, item, relationId) }
                                        },
                                        enabled = !acting,
                                    ) { Text("排除关联") }
                                }
                            }
                        }
                        // optBoolean treats a missing field as false, so the re-analyse button
                        // appears only when the server sets it to true.
                        if (result.optBoolean("processing_enabled")) {
                            TextButton(
                                onClick = {
                                    submit("已请求重新整理") { reanalyze(state, item) }
                                },
                                enabled = !acting,
                            ) { Text("重新整理") }
                        }
                    } else {
                        Text(
                            text = aiMessage(analysisState),
                            color = AiMuted,
                            fontSize = 15.sp,
                            lineHeight = 24.sp,
                        )
                        // Only the disabled state offers a way out: an ACTION_VIEW intent opens
                        // the account page of the web version in a browser.
                        if (analysisState == "disabled") {
                            TextButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://www.notes-app.example/app/#/account"),
                                        )
                                    )
                                },
                            ) { Text("在网页版开启 AI 总结 ↗") }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "AI 仅依据可提取的文字，尚不理解图片、语音或视频；也可能出错。",
                color = AiMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // Shows the last action failure; it is cleared at the start of the next submit.
            actionError?.let { Text(it, color = Color(0xFF9E4339)) }
            // Manual reload; it runs even while an action is in flight, because it only bumps the
            // effect key.
            TextButton(
                onClick = { refreshNonce += 1 },
            ) { Text("刷新") }
            Spacer(Modifier.height(18.dp))
        }
    }
}

/**
 * Maps a non-ready analysis state to the message shown to the user. Any value not listed falls
 * through to a generic "nothing to show" text.
 */
private fun aiMessage(state: String): String = when (state) {
    "disabled" -> "AI 当前关闭。开启后仅处理新内容；旧收藏需要你另行确认。"
    "waiting_for_document" -> "等待文件文字提取完成。"
    "waiting_for_reader" -> "等待可用的网页阅读版，暂不能根据链接生成摘要。"
    "reader_unavailable" -> "没有可用网页正文，暂不能仅凭链接生成摘要。"
    "processing" -> "正在整理，稍后可刷新查看。"
    "document_unavailable" -> "没有可靠的文件正文，暂不能生成摘要。"
    "outdated" -> "阅读版已更新，旧 AI 整理不再适用。"
    "failed" -> "本次整理未完成，可稍后在网页版重试。"
    "insufficient" -> "可用文字太短，暂时不足以形成可靠的摘要。"
    "unavailable" -> "这一类内容暂不支持 AI 理解。"
    "not_started" -> "这条收藏尚未开始 AI 整理。"
    else -> "当前没有可展示的 AI 整理结果。"
}
