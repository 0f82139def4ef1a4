/*
 * Builds the account center in Jetpack Compose, with one screen for a normal account and one for
 * an account whose deletion is pending. AccountScreen recolors the Material scheme and hands off
 * to AccountContent. AccountContent reads everything it shows from app.accountCenter and
 * app.updates, and it keeps only the selected section and a pending confirmation in remembered
 * state. Every risky button goes through a single AlertDialog, which clears itself and then runs
 * the stored action. Effects tie the state's enter/leave calls, clearing of the binding code and
 * refreshing of the helpers to composition, section changes and the lifecycle's STARTED state. The
 * private helpers near the end wrap MutableState reads and writes, and the state calls for codes,
 * disconnects, password changes and deletion requests.
 */
package com.mivatec.android

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val AccountPaper = Color(0xFFF8F7F3)

private val AccountInk = Color(0xFF1F2927)

private val AccountMuted = Color(0xFF68736F)

private val AccountAccent = Color(0xFF315A4E)

private val AccountDanger = Color(0xFF9E4339)

/**
 * Takes epoch seconds and multiplies by 1000 because Date expects milliseconds, so 3600 becomes
 * 3,600,000 ms. Zero or negative input returns the placeholder text instead of a formatted date. A
 * new SimpleDateFormat is built on every call with the CHINA locale and the default time zone. The
 * pattern prints month and day without padding and the hour on a 24-hour clock.
 */
fun accountDate(seconds: Long): String = if (seconds <= 0L) "暂无记录" else SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(seconds * 1000))

@Composable
fun AccountScreen(app: AppState, onClose: () -> Unit) {
    // Copies the ambient scheme and overrides only these roles. Every other role is inherited, so
    // the account pages recolor without changing the rest of the theme.
    val scheme = MaterialTheme.colorScheme.copy(
        primary = AccountAccent,
        onSurface = AccountInk,
        onSurfaceVariant = AccountMuted,
        outline = Color(0xFFABB5AE),
        outlineVariant = Rule,
        surfaceContainerHighest = AccountPaper,
        surfaceContainerLow = Pale
    )
    MaterialTheme(colorScheme = scheme) { AccountContent(app, onClose) }
}

@Composable
private fun AccountContent(app: AppState, onClose: () -> Unit) {
    // Everything shown below is read from this state object on each recomposition; nothing is
    // cached locally except the section and the dialog.
    val state = app.accountCenter
    // Plain remember, not rememberSaveable, so the section resets to HOME whenever AccountContent
    // leaves composition.
    var section by remember { mutableStateOf(AccountSection.HOME) }
    var confirmation by remember { mutableStateOf<AccountConfirmation?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // One flag merges the three busy sources. It drives the header spinner and disables nearly
    // every button, which keeps a second request from starting while one is running.
    val processing = state.loading || state.working || app.busy

    // Keeps enter and leave paired. enter runs when the screen appears or when the state instance
    // changes, and leave runs on disposal, before any enter on a replacement.
    DisposableEffect(state) { state.enter(); onDispose { state.leave() } }
    // The one-time binding code is dropped whenever the visible section changes.
    DisposableEffect(section) {
        // onDispose also runs when the whole screen leaves composition, so closing the account
        // center drops the code too. The first run only registers the callback, so nothing is
        // cleared on entry.
        onDispose { state.clearCode() }
    }
    // Keyed on section, so switching away cancels the loop. Only HELPERS starts it. There,
    // refreshCollectors runs each time the lifecycle reaches STARTED and is cancelled when it
    // drops below. For example, returning from the background triggers another refresh.
    // state.generation is read fresh at every restart.
    LaunchedEffect(section, lifecycle) {
        if (section == AccountSection.HELPERS) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                state.refreshCollectors(state.generation)
            }
        }
    }

    // Only stores the request. The dialog at the bottom of this function shows it, and nothing
    // runs until its confirm button is tapped.
    fun confirm(title: String, text: String, label: String, action: () -> Unit) {
        confirmation = AccountConfirmation(title, text, label, action)
    }

    // The safe-drawing insets are applied before the IME insets, so content stays clear of system
    // bars and of the soft keyboard while a password is typed.
    BoxWithConstraints(Modifier.fillMaxSize().background(AccountPaper).safeDrawingPadding().imePadding()) {
        // Picks the two-pane layout. A 411dp-wide phone stays single-pane, while an 800dp tablet
        // gets the 220dp side menu.
        val wide = maxWidth >= 600.dp
        // In wide mode the menu is always visible, so Back closes the screen. A narrow sub-section
        // first returns to HOME. The arrow button uses the same rule, and the two must stay in
        // sync.
        BackHandler { if (wide || section == AccountSection.HOME) onClose() else section = AccountSection.HOME }
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { if (wide || section == AccountSection.HOME) onClose() else section = AccountSection.HOME }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                // Wide mode keeps a fixed title because the selected section is already
                // highlighted in the side menu.
                Text(if (wide) "账户" else section.label, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Medium)
                if (processing) CircularProgressIndicator(Modifier.size(18.dp), color = AccountAccent, strokeWidth = 2.dp)
                // refresh is passed as a bound reference. It is disabled while any work is in
                // flight.
                TextButton(onClick = state::refresh, enabled = !processing) { Text("刷新") }
            }
            HorizontalDivider(color = Rule)
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                if (wide) {
                    // The side menu lists every section, HOME included, with the current one
                    // highlighted.
                    Column(Modifier.width(220.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
                        for (item in AccountSection.entries) AccountMenuRow(item, section == item) { section = item }
                    }
                    VerticalDivider(color = Rule)
                }
                // Keys the content on the section so each section gets fresh remembered state. The
                // scroll position and the typed passwords are discarded whenever the user switches
                // sections.
                key(section) {
                // widthIn is applied after the padding, so the 720dp cap limits the content inside
                // the padding on wide screens.
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 20.dp).widthIn(max = 720.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The error and the message sit above whichever section is open, so a failure
                    // from one action stays visible after navigating.
                    state.error?.let { Text("未能完成：$it。可稍后刷新或重试。", color = AccountDanger) }
                    state.message?.let { Text(it, color = AccountAccent) }
                    when (section) {
                        AccountSection.HOME -> {
                            Text("你的账户", fontSize = 28.sp, fontWeight = FontWeight.Medium)
                            // Falls back to app.account only while profile is null.
                            Text(state.profile?.optString("identifier") ?: app.account, color = AccountInk)
                            // Any status other than the two known values, including a missing
                            // profile, shows the still-confirming text.
                            Text(when (state.profile?.optString("verification_status")) { "verified" -> "邮箱已验证"; "unverified" -> "当前邮箱未验证"; else -> "正在确认账户信息…" }, color = AccountMuted)
                            Text("同一个账户，在手机和 Web 中继续收藏、阅读与思考。", color = AccountMuted)
                            // The narrow layout has no side menu, so HOME lists the other sections
                            // as rows that switch in place.
                            if (!wide) for (item in AccountSection.entries.filterNot { it == AccountSection.HOME }) AccountMenuRow(item, false) { section = item }
                            // Signs out before closing. Both run only after the dialog is
                            // confirmed.
                            TextButton(onClick = { confirm("退出登录？", "只退出这台手机，已收藏的内容会保留。", "退出登录") { app.signOut(); onClose() } }, enabled = !processing) { Text("退出登录") }
                        }
                        AccountSection.HELPERS -> {
                            // Polls the shown binding code; a new code or leaving the section
                            // restarts or stops the loop.
                            LaunchedEffect(state.code?.id) { pollAccountCode(state) }
                            AccountHeading("收集小助手", "可以连接多个小助手。把一次性绑定码发送给对应的小助手，绑定后收到的新消息才会进入账户；之前的消息不会补录。")
                            // A null list and an empty list mean different things. Null means not
                            // loaded yet or the load failed, and the loading flag picks which text
                            // to show. Empty means loaded but with nothing registered.
                            if (state.collectors == null) Text(if (state.loading) "正在获取小助手…" else "暂时无法获取小助手，请刷新", color = AccountMuted)
                            else if (state.collectors.orEmpty().isEmpty()) Text("尚未登记可绑定的小助手，请稍后再试", color = AccountMuted)
                            for (collector in state.collectors.orEmpty()) Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(collector.name, fontWeight = FontWeight.Medium)
                                // Asks the state for a code for this collector's id. The result
                                // appears through state.code, which also restarts the polling
                                // effect.
                                OutlinedButton(onClick = { generateCollectorCode(state, collector) }, enabled = !processing) { Text("获取这个小助手的绑定码") }
                            }
                            state.code?.let { code ->
                                Surface(shape = RoundedCornerShape(6.dp), color = Pale) {
                                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // The heading follows the code's status. The value and the
                                        // copy button appear only while the status is "pending".
                                        Text(bindingCodeLabel(code.status), fontWeight = FontWeight.Medium)
                                        if (code.status == "pending") {
                                            Text(code.value, fontSize = 18.sp)
                                            Text("有效期至 ${accountDate(code.expiresAt)}", color = AccountMuted, fontSize = 13.sp)
                                            TextButton(onClick = {
                                                if (bindingCodeState(code.status, code.expiresAt, System.currentTimeMillis() / 1000) == "pending") {
                                                    val clip = ClipData.newPlainText("MivaTec 一次性绑定码", code.value)
                                                    // Flags the clip with EXTRA_IS_SENSITIVE through its
                                                    // description extras. On Android versions that honor
                                                    // the flag, the clipboard preview hides the copied
                                                    // code.
                                                    clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                                                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
                                                }
                                            }) { Text("复制") }
                                            Text("离开此页后不再显示。复制后，请到微信发送给对应的小助手。", color = AccountMuted, fontSize = 13.sp)
                                        }
                                    }
                                }
                            }
                            HorizontalDivider()
                            Text("已连接", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                            // As with collectors, null means the connection state is unknown and
                            // only an empty list means there are no connections.
                            if (state.bindings == null) Text(if (state.loading) "正在确认连接状态…" else "连接状态暂时未知，请刷新", color = AccountMuted)
                            else if (state.bindings.orEmpty().isEmpty()) Text("还没有连接的小助手", color = AccountMuted)
                            for (info in state.bindings.orEmpty()) Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(info.name, fontWeight = FontWeight.Medium)
                                // Unknown statuses fall through to the pending-confirmation text
                                // rather than being shown raw.
                                Text(when (info.status) { "active" -> "已绑定"; "paused_consent" -> "同意待恢复"; "disconnected" -> "已断开"; else -> "状态待确认" }, color = AccountAccent)
                                // A disconnected binding shows only its name, its status and the
                                // divider. It has no sync, consent or disconnect controls.
                                if (info.status != "disconnected") {
                                    Text(when (info.sync) { "recent" -> "采集服务最近检查成功：${accountDate(info.checkedAt)}"; "delayed" -> "采集检查延迟，上次检查：${accountDate(info.checkedAt)}"; else -> "采集服务尚未确认开始检查" }, color = AccountMuted, fontSize = 13.sp)
                                    // paused_consent takes precedence. Only a binding that is not
                                    // paused can show its last agreed consent time, and any other
                                    // consent value shows the no-record text.
                                    Text(
                                        if (info.status == "paused_consent") "会话存档同意未通过核验，请在企业微信中恢复同意；期间新消息不会作为收藏。"
                                        else if (info.consent == "agreed") "最近一次同意核验：${accountDate(info.consentAt)}，不代表此刻仍然同意。"
                                        else "暂无会话同意核验记录",
                                        color = AccountMuted,
                                        fontSize = 13.sp
                                    )
                                    Text("最近收取：${accountDate(info.receivedAt)}", color = AccountMuted, fontSize = 13.sp)
                                    // Disconnects by binding id through disconnectBinding, and
                                    // only after confirmation.
                                    TextButton(onClick = { confirm("断开 ${info.name}？", "此后新消息不再进入这个账户，已有收藏保留。", "断开连接") { disconnectBinding(state, info) } }, enabled = !processing) { Text("断开连接") }
                                }
                                HorizontalDivider()
                            }
                        }
                        AccountSection.AI -> {
                            AccountHeading("AI 整理", "由你决定，哪些积累可以交给 AI 帮忙理解。")
                            // aiEnabled has three states. Null hides both toggle buttons and
                            // disables clearing until the value is known.
                            Text(when (state.aiEnabled) { true -> "当前已开启"; false -> "当前已关闭"; null -> "状态暂未确认" }, color = AccountAccent, fontSize = 18.sp)
                            Text("开启后，新收到的文字、已生成阅读版的网页正文和可提取文字的非 PDF 文件会发送给 DeepSeek，最多参考五条同账户旧文字。", color = AccountMuted)
                            Text("PDF、图片、语音、视频暂不交给 AI 理解。原件和你的备注单独保存。", color = AccountMuted)
                            // At most one of the enable and disable buttons appears. Each goes
                            // through state.action, which passes the epoch that setAi receives.
                            if (state.aiEnabled == false) Button(onClick = { confirm("同意并开启 AI？", "上述文字及用于关联的同账户旧文字可能发送给 DeepSeek。只处理之后收到的内容，旧收藏需另行确认。", "同意并开启") { state.action { epoch -> state.setAi(true, epoch) } } }, enabled = !processing) { Text("同意并开启 AI") }
                            if (state.aiEnabled == true) OutlinedButton(onClick = { confirm("关闭 AI 整理？", "停止后续任务，已有结果保留；已经发送的请求无法撤回。", "关闭 AI") { state.action { epoch -> state.setAi(false, epoch) } } }, enabled = !processing) { Text("关闭 AI") }
                            // Processing existing items is offered only while AI is on.
                            if (state.aiEnabled == true) OutlinedButton(onClick = { confirm("处理已有收藏？", "已有文字、可阅读网页和非 PDF 文件将分批交给 DeepSeek 处理，每次最多排入 100 条。", "确认处理") { state.processExisting() } }, enabled = !processing) { Text("处理已有收藏") }
                            HorizontalDivider()
                            Text("关闭不会删除已有结果；清除会删除 AI 摘要、关联、脉络及相关反馈，不删除原文和备注。发送中的请求无法撤回。", color = AccountMuted)
                            // Clearing needs a known AI state but works whether AI is on or off,
                            // and it leaves the toggle as it is.
                            TextButton(onClick = { confirm("清除全部 AI 整理结果？", "将清除 AI 摘要、关联、脉络及相关反馈，无法撤销。原文和你的备注保留。此操作不会自动关闭 AI。", "清除 AI 结果") { state.clearAi() } }, enabled = !processing && state.aiEnabled != null) { Text("清除 AI 结果") }
                        }
                        AccountSection.SECURITY -> {
                            AccountHeading("账户安全", "当前不发送验证码，也不提供忘记密码找回，请妥善保管密码。")
                            Text("修改密码", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                            // These fields live inside key(section), so leaving SECURITY discards
                            // any typed password.
                            var oldPassword by remember { mutableStateOf("") }
                            var newPassword by remember { mutableStateOf("") }
                            var confirmPassword by remember { mutableStateOf("") }
                            SecretField("当前密码", oldPassword) { oldPassword = it }
                            SecretField("新密码", newPassword) { newPassword = it }
                            SecretField("确认新密码", confirmPassword) { confirmPassword = it }
                            Text("15～128 个字符，可使用较长的独特密码短语。修改后所有设备需重新登录。", color = AccountMuted, fontSize = 13.sp)
                            // Rebuilt on every tap of the button. A validation problem blocks the
                            // dialog and shows inline, and a null result opens the confirmation.
                            var changeProblem by remember { mutableStateOf<String?>(null) }
                            changeProblem?.let { Text(it, color = AccountDanger) }
                            // The button needs only the current and new passwords to be non-empty.
                            // The confirmation field is checked through newPasswordProblem. The
                            // stored action reads the three fields when the dialog is confirmed.
                            Button(onClick = {
                                changeProblem = newPasswordProblem(newPassword, confirmPassword)
                                if (changeProblem == null) confirm("修改密码并重新登录？", "新密码生效后，当前手机和其他设备的登录都会失效。", "确认修改") { state.changePassword(oldPassword, newPassword, confirmPassword) }
                            }, enabled = !processing && oldPassword.isNotEmpty() && newPassword.isNotEmpty()) { Text("修改密码") }
                            HorizontalDivider()
                            Text("登录设备", fontSize = 18.sp, fontWeight = FontWeight.Medium)
                            Text("可一次退出所有设备；目前暂不提供逐台设备列表。", color = AccountMuted)
                            // logoutAll also ends this device's session, as the dialog states.
                            OutlinedButton(onClick = { confirm("退出所有设备？", "包括当前手机，所有设备都需要重新登录。", "退出所有设备") { state.logoutAll() } }, enabled = !processing) { Text("退出所有设备") }
                            HorizontalDivider()
                            Text("注销账户", color = AccountDanger, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                            Text("申请后停止正常使用，7 天内可登录取消；到期后系统会清理账户内容。预览阶段删除与备份规则仍在验证。", color = AccountMuted)
                            var cancellationPassword by remember { mutableStateOf("") }
                            SecretField("输入密码确认注销", cancellationPassword) { cancellationPassword = it }
                            // The password is only required to be non-empty here. Checking it is
                            // left to requestDeletion.
                            TextButton(onClick = { confirm("确认申请注销账户？", "7 天后将清理账户内容。申请后退出登录；冷静期内可重新登录取消注销。", "申请注销") { state.requestDeletion(cancellationPassword) } }, enabled = !processing && cancellationPassword.isNotEmpty()) { Text("申请注销") }
                        }
                        AccountSection.UPDATES -> {
                            val updates = app.updates
                            AccountHeading("检查更新", "体验版更新可以自行选择，不影响继续阅读。")
                            Text("当前版本 ${updates.version} · 构建 ${updates.build}")
                            Text("版本渠道：preview（体验版）", color = AccountMuted)
                            // Shows the checking text first, then the last result's status
                            // message, then the never-checked text when there is no result.
                            Text(if (updates.checking) "正在检查…" else updates.result?.status?.message ?: "尚未检查", color = AccountMuted)
                            OutlinedButton(onClick = updates::check, enabled = !updates.checking) { Text("检查更新") }
                            // Details of the latest version are shown only when the status is
                            // AVAILABLE and a latest entry exists.
                            if (updates.result?.status == UpdateStatus.AVAILABLE) updates.result?.latest?.let { Text("可用版本 ${it.version}\n${it.notes}", color = AccountInk) }
                            AboutMivatecEasterEgg(app.api)
                        }
                        AccountSection.PREPARE -> PreparedReadingSettings(app.preparedReading)
                        AccountSection.ABOUT -> {
                            AccountHeading("MivaTec", "让知识与思考，慢慢积累。")
                            Text("Android ${app.updates.version} · 构建 ${app.updates.build}")
                            Text("当前为体验版。手机与 Web 使用同一账户，私人资料按账户权限访问。", color = AccountMuted)
                            Text("阅读版、原网页和 AI 整理有不同来源；AI 内容可能出错，请以原文为准。", color = AccountMuted)
                        }
                    }
                // Adds space after the last item so it does not sit flush against the bottom of
                // the scroll area.
                Spacer(Modifier.height(18.dp))
                }
                }
            }
        }
    }
    // Drawn outside the layout so it overlays every section. Dismissing only clears it. Confirming
    // clears it and then runs the stored action, and the confirm button stays disabled while
    // processing.
    confirmation?.let { dialog ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = { TextButton(onClick = { confirmation = null; dialog.run() }, enabled = !processing) { Text(dialog.label) } },
            dismissButton = { TextButton(onClick = { confirmation = null }) { Text("取消") } },
            title = { Text(dialog.title) }, text = { Text(dialog.text) },
            shape = RoundedCornerShape(8.dp), containerColor = AccountPaper, titleContentColor = AccountInk, textContentColor = AccountMuted
        )
    }
}

@Composable
private fun AccountMenuRow(
    entry: AccountSection,
    selected: Boolean,
    click: () -> Unit,
) {
    // The selected row gets the pale rounded background, and the whole row is the click target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Pale else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = click)
            .padding(horizontal = 10.dp, vertical = 16.dp),
    ) {
        Text(entry.label, color = AccountInk, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(5.dp))
        Text(entry.detail, color = AccountMuted, fontSize = 13.sp)
    }
}

/**
 * Shows the deletion-pending screen. Its own confirm flag gates cancellation behind a dialog, and
 * all three buttons are disabled while app.busy is set.
 */
@Composable
fun PendingDeletionScreen(app: AppState) {
    var confirm by remember { mutableStateOf(false) }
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
        // A due time of zero or less means it has not been loaded yet, so the placeholder shows
        // instead of a date.
        Text(if (app.deletionDueAt > 0) "预计清理时间：${accountDate(app.deletionDueAt)}" else "正在确认清理时间…", color = AccountMuted)
        app.error?.let { Text(it, color = AccountDanger) }
        // Only opens the dialog. The cancellation itself runs from the dialog's confirm button.
        Button(onClick = { confirm = true }, enabled = !app.busy) { Text("取消注销") }
        TextButton(onClick = { app.loadDeletionStatus() }, enabled = !app.busy) { Text("重新检查") }
        TextButton(onClick = { app.signOut() }, enabled = !app.busy) { Text("退出登录") }
    }
    if (confirm) {
        // Confirming closes the dialog before calling cancelDeletion, and dismissing only closes
        // it.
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

// 密碼型欄位，以遮罩顯示輸入內容。
@Composable
private fun SecretField(
    label: String,
    value: String,
    change: (String) -> Unit,
) {
    // Masks the characters on screen only. The value passed to change is the plain text.
    val transformation = PasswordVisualTransformation()
    val modifier = Modifier.fillMaxWidth()
    val options = KeyboardOptions(keyboardType = KeyboardType.Password)
    // An over-long edit is dropped whole, not truncated. For example, a field holding 250
    // characters with 10 pasted becomes 260, so the field stays at 250. remember(change) rebuilds
    // the wrapper whenever a new change lambda arrives.
    val limitedChange: (String) -> Unit = remember(change) {
        { input: String ->
            // 超過 256 字元的輸入不予接受。
            if (input.length <= 256) {
                change(input)
            }
        }
    }
    // Single-line, with the password keyboard type, so the keyboard can avoid suggestions for this
    // field.
    OutlinedTextField(
        value = value,
        onValueChange = limitedChange,
        modifier = modifier,
        label = { Text(text = label) },
        visualTransformation = transformation,
        keyboardOptions = options,
        singleLine = true,
    )
}

// 將 Material 按鈕包裝成整頁一致的 6dp 圓角。
@Composable
private fun Button(
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Fully qualified because this private Button shadows the Material one in this file. An
    // unqualified call would recurse into itself.
    androidx.compose.material3.Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        content = content,
    )
}

// 次要按鈕（OutlinedButton），同樣使用 6dp 圓角。
@Composable
private fun OutlinedButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Qualified for the same reason: the private OutlinedButton shadows the Material function of
    // the same name.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        content = content,
    )
}

// 頁面主標題與說明。
@Composable
private fun AccountHeading(title: String, description: String) {
    // The title uses the default color. Only the description is muted.
    Text(
        text = title,
        fontSize = 25.sp,
        fontWeight = FontWeight.Medium,
    )
    Text(
        text = description,
        color = AccountMuted,
        lineHeight = 23.sp,
    )
}

// AccountContent 內頁面區塊與確認對話框狀態的讀寫。
private fun readSection(
    sectionState: MutableState<AccountSection>,
): AccountSection {
    // Reads the current section from the MutableState holder passed in.
    return sectionState.value
}

private fun writeSection(
    sectionState: MutableState<AccountSection>,
    section: AccountSection,
) {
    sectionState.value = section
}

private fun readConfirmation(
    confirmationState: MutableState<AccountConfirmation?>,
): AccountConfirmation? {
    return confirmationState.value
}

private fun writeConfirmation(
    confirmationState: MutableState<AccountConfirmation?>,
    confirmation: AccountConfirmation?,
) {
    confirmationState.value = confirmation
}

private fun accountContentConfirm(
    confirmationState: MutableState<AccountConfirmation?>,
    title: String,
    text: String,
    label: String,
    run: () -> Unit,
) {
    // Stores the confirmation in the given holder, just as the local confirm function does for
    // AccountContent's own state.
    writeConfirmation(confirmationState, AccountConfirmation(title, text, label, run))
}

// 窄版畫面在子頁面時先回到帳號首頁，否則關閉整個帳號中心。
private fun accountContentBack(
    wide: Boolean,
    onClose: () -> Unit,
    sectionState: MutableState<AccountSection>,
) {
    // Applies the same back rule as the inline BackHandler: wide layouts and HOME close the
    // screen, and a narrow sub-section returns to HOME.
    if (wide || readSection(sectionState) == AccountSection.HOME) {
        onClose()
    } else {
        writeSection(sectionState, AccountSection.HOME)
    }
}

/**
 * Writes the chosen section into the holder.
 */
private fun selectSection(
    entry: AccountSection,
    sectionState: MutableState<AccountSection>,
) {
    writeSection(sectionState, entry)
}

/**
 * Has the same effect as selectSection.
 */
private fun selectSectionEntry(
    entry: AccountSection,
    sectionState: MutableState<AccountSection>,
) {
    writeSection(sectionState, entry)
}

// Collector 產生綁定代碼與 binding 中斷連線的操作。
internal fun generateCollectorCode(
    state: AccountCenterState,
    collector: CollectorInfo,
) {
    // Passes only the collector id. The new code arrives later through state.code.
    state.generateCode(collector.id)
}

internal fun disconnectBinding(
    state: AccountCenterState,
    binding: BindingInfo,
) {
    // Passes only the binding id to state.disconnect.
    state.disconnect(binding.id)
}

// 變更密碼與刪除申請表單欄位的讀寫。
private fun readOldPassword(
    oldState: MutableState<String>,
): String {
    // Each read and write pair here goes straight through to the given holder's value.
    return oldState.value
}

private fun writeOldPassword(
    oldState: MutableState<String>,
    s: String,
) {
    oldState.value = s
}

private fun readNewPassword(
    newState: MutableState<String>,
): String {
    return newState.value
}

private fun writeNewPassword(
    newState: MutableState<String>,
    s: String,
) {
    newState.value = s
}

private fun readRepeatPassword(
    repeatState: MutableState<String>,
): String {
    return repeatState.value
}

private fun writeRepeatPassword(
    repeatState: MutableState<String>,
    s: String,
) {
    repeatState.value = s
}

private fun readValidation(
    validationState: MutableState<String>,
): String {
    return validationState.value
}

private fun writeValidation(
    validationState: MutableState<String>,
    s: String,
) {
    validationState.value = s
}

// 送出變更密碼後清空三個密碼欄位。
private fun submitPasswordChange(
    state: AccountCenterState,
    oldState: MutableState<String>,
    newState: MutableState<String>,
    repeatState: MutableState<String>,
) {
    // The three values are read before the fields are cleared. Clearing first would send empty
    // strings to changePassword.
    state.changePassword(
        readOldPassword(oldState),
        readNewPassword(newState),
        readRepeatPassword(repeatState),
    )
    // Clears the fields right after the call returns, whatever the outcome of the request.
    writeOldPassword(oldState, "")
    writeNewPassword(newState, "")
    writeRepeatPassword(repeatState, "")
}

private fun readDeletionPassword(
    deletionPasswordState: MutableState<String>,
): String {
    return deletionPasswordState.value
}

private fun writeDeletionPassword(
    deletionPasswordState: MutableState<String>,
    s: String,
) {
    deletionPasswordState.value = s
}

// 送出刪除申請後清空密碼欄位。
private fun submitDeletionRequest(
    state: AccountCenterState,
    deletionPasswordState: MutableState<String>,
) {
    // Reads the password before clearing it, for the same reason as in submitPasswordChange.
    state.requestDeletion(readDeletionPassword(deletionPasswordState))
    writeDeletionPassword(deletionPasswordState, "")
}

@Composable
private fun ConfirmationButton(
    value: AccountConfirmation,
    blocked: Boolean,
    confirmationState: MutableState<AccountConfirmation?>,
) {
    // remember(value) keeps the same click lambda while the confirmation stays the same, and makes
    // a new one when a different confirmation arrives.
    TextButton(
        onClick = remember(value) {
            { runConfirmation(value, confirmationState) }
        },
        enabled = !blocked,
    ) {
        // The button text comes from the confirmation's own label.
        Text(text = value.label)
    }
}

// 先關閉確認對話框，再執行確認的動作。
private fun runConfirmation(
    value: AccountConfirmation,
    confirmationState: MutableState<AccountConfirmation?>,
) {
    // Clearing first means the dialog is gone even if the action throws.
    writeConfirmation(confirmationState, null)
    // If the action opens another confirmation through the same holder, that new confirmation
    // survives because the clear happened before it.
    value.run.invoke()
}
