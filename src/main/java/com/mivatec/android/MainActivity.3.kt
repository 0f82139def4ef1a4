package com.mivatec.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val Muted = Color(0xFF68736F)

/**
 * These wrappers only read and write value, so Compose still sees each assignment as a state
 * change.
 */
private var MutableState<Boolean>.isAccountShown: Boolean
    get() = value
    set(shown) { value = shown }

private var MutableState<Boolean>.isCollectShown: Boolean
    get() = value
    set(shown) { value = shown }

private var MutableState<Boolean>.isLibraryCollapsed: Boolean
    get() = value
    set(collapsed) { value = collapsed }

// Gaining focus expands the library again; losing it closes the open item.
private fun onLibraryFocusChanged(
    focused: Boolean,
    state: AppState,
    libraryCollapsed: MutableState<Boolean>
) {
    if (focused) {
        libraryCollapsed.isLibraryCollapsed = false
    } else {
        state.closeItem()
    }
}

@Composable
private fun LibraryPane(
    state: AppState,
    libraryListState: LazyListState,
    typeListState: LazyListState,
    twoPane: Boolean,
    showAccount: MutableState<Boolean>,
    showCollect: MutableState<Boolean>,
    restoringFocusModifier: Modifier,
    libraryVisible: Boolean
) = LibraryScreen(
    state,
    restoringFocusModifier,
    libraryListState,
    typeListState,
    twoPane,
    libraryVisible,
    { showAccount.isAccountShown = true },
    { showCollect.isCollectShown = true }
)

@Composable
private fun LibraryDetailPane(
    state: AppState,
    twoPane: Boolean,
    libraryCollapsed: MutableState<Boolean>,
    focused: Boolean,
    restoringFocusModifier: Modifier
) = DetailScreen(
    state,
    restoringFocusModifier,
    twoPane,
    if (twoPane && state.selected != null) {
        { libraryCollapsed.isLibraryCollapsed = !libraryCollapsed.isLibraryCollapsed }
    } else {
        // Without a selection, or outside the two-pane layout, no toggle is passed, so the detail
        // screen offers no way to collapse the library. Each call flips the current collapsed
        // flag.
        null
    },
    focused
)

private var MutableState<String>.inputText: String
    get() = value
    set(text) { value = text }

@Composable
private fun ShareContent(
    state: AppState,
    input: MutableState<String>,
    showCollect: MutableState<Boolean>
) {
    Text(text = "收进 MivaTec", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    Text(text = "粘贴链接或写一段文字。也可以从其他 App 的“分享”中选择 MivaTec。", color = Muted)
    Spacer(Modifier.height(14.dp))
    OutlinedTextField(
        value = input.inputText,
        onValueChange = { input.inputText = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("https://…") },
        minLines = 3
    )
    Spacer(Modifier.height(12.dp))
    // Enabled only for non-blank input while the state is not busy, so whitespace alone cannot be
    // sent and a second collect cannot start mid-run. The text is passed untrimmed, and the sheet
    // closes right away.
    Button(
        enabled = input.inputText.isNotBlank() && !state.busy,
        onClick = {
            state.collectShared(input.inputText)
            showCollect.isCollectShown = false
        }
    ) {
        Text("开始收进")
    }
}

private fun dismissShare(
    state: AppState,
    showAccount: MutableState<Boolean>,
    showCollect: MutableState<Boolean>
) {
    // Both flags are cleared before stayAfterShare runs, so dismissing hides the account and
    // collect sheets together, whichever was open.
    showAccount.isAccountShown = false
    showCollect.isCollectShown = false
    state.stayAfterShare()
}

@Composable
private fun ReturnButton(
    onReturnToSource: () -> Unit,
    failed: IncomingShare
) = TextButton(onClick = onReturnToSource) {
    // The label comes from the source name of the failed share.
    Text(shareReturnLabel(failed.sourceName))
}
