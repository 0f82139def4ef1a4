package com.mivatec.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

internal val Paper = Color(0xFFF8F7F3)
internal val Muted = Color(0xFF68736F)
internal val Accent = Color(0xFF315A4E)

// Runs the search with the trimmed draft, then drops focus and hides the keyboard.
private fun submitSearch(
    state: AppState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchDraft: MutableState<String>,
) {
    state.search(searchDraft.value.trim())
    focusManager.clearFocus()
    keyboard?.hide()
}

/**
 * Repeats the submitSearch steps; the KeyboardActionScope receiver lets it be called from inside a
 * keyboard action callback such as the search key.
 */
private fun KeyboardActionScope.submitSearchFromKeyboard(
    state: AppState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchDraft: MutableState<String>,
) {
    state.search(searchDraft.value.trim())
    focusManager.clearFocus()
    keyboard?.hide()
}

// Empties the draft, resets an active search and puts focus back on the search field.
private fun clearSearch(
    state: AppState,
    searchFocus: FocusRequester,
    searchDraft: MutableState<String>,
) {
    searchDraft.value = ""
    // Re-runs the search only when a query is active, so clearing an already empty field does not
    // start a new search.
    if (state.query.isNotEmpty()) {
        state.search("")
    }
    searchFocus.requestFocus()
}

@Composable
private fun RowScope.filterChipLabel(
    label: String,
    state: AppState,
    key: String,
) {
    // The chip whose key matches state.readFilter shows in Accent; every other chip stays Muted.
    Text(
        label,
        color = if (state.readFilter == key) Accent else Muted,
    )
}

@Composable
private fun SimpleDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // onDismiss runs on back press or a tap outside the dialog.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(7.dp),
            color = Paper,
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                content()
            }
        }
    }
}
