package com.mivatec.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 14. AccountContent 內頁面區塊與確認對話框狀態的讀寫。
private fun readSection(
    sectionState: MutableState<AccountSection>,
): AccountSection {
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
    action: String,
    run: () -> Unit,
) {
    // The action is kept in the state and runs only when the confirm button is pressed. Replacing
    // the confirmation discards a pending action.
    writeConfirmation(confirmationState, AccountConfirmation(title, text, action, run))
}

// 窄版畫面在子頁面時先回到帳號首頁，否則關閉整個帳號中心。
private fun accountContentBack(
    wide: Boolean,
    onClose: () -> Unit,
    sectionState: MutableState<AccountSection>,
) {
    // A wide layout always closes. A narrow layout in any section other than HOME goes back to
    // HOME first, so closing from there takes two back actions.
    if (wide || readSection(sectionState) == AccountSection.HOME) {
        onClose()
    } else {
        writeSection(sectionState, AccountSection.HOME)
    }
}

private fun selectSection(
    entry: AccountSection,
    sectionState: MutableState<AccountSection>,
) {
    writeSection(sectionState, entry)
}

private fun selectSectionEntry(
    entry: AccountSection,
    sectionState: MutableState<AccountSection>,
) {
    writeSection(sectionState, entry)
}

// 34. Collector 產生綁定代碼與 binding 中斷連線的操作。
internal fun generateCollectorCode(
    state: AccountCenterState,
    collector: CollectorInfo,
) {
    state.generateCode(collector.id)
}

internal fun disconnectBinding(
    state: AccountCenterState,
    binding: BindingInfo,
) {
    state.disconnect(binding.id)
}

// 38. 變更密碼與刪除申請表單欄位的讀寫。
private fun readOldPassword(
    oldState: MutableState<String>,
): String {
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
    // The three fields are cleared as soon as this call returns, not only on success, so a
    // rejected change must be typed again. If the call throws, the fields keep their content.
    state.changePassword(
        readOldPassword(oldState),
        readNewPassword(newState),
        readRepeatPassword(repeatState),
    )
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
    // The deletion password is read before it is cleared, so the request gets the typed text and
    // the field is empty afterwards. An exception from the request skips the clearing.
    state.requestDeletion(readDeletionPassword(deletionPasswordState))
    writeDeletionPassword(deletionPasswordState, "")
}

@Composable
private fun ConfirmationButton(
    value: AccountConfirmation,
    blocked: Boolean,
    confirmationState: MutableState<AccountConfirmation?>,
) {
    TextButton(
        onClick = remember(value) {
            { runConfirmation(value, confirmationState) }
        },
        enabled = !blocked,
    ) {
        Text(text = value.action)
    }
}

// 先關閉確認對話框，再執行確認的動作。
private fun runConfirmation(
    value: AccountConfirmation,
    confirmationState: MutableState<AccountConfirmation?>,
) {
    // The dialog state is cleared before the action runs. If the action opens another
    // confirmation, that new value stays and isn't overwritten by this clear.
    writeConfirmation(confirmationState, null)
    value.run.invoke()
}
