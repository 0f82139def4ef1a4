package com.mivatec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF1F2927)
private val Muted = Color(0xFF68736F)

// Clears the search draft, collapses the search field and drops any active query.
private fun closeSearch(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, state: AppState, searchDraft: MutableState<String>, searchExpanded: MutableState<Boolean>) {
    searchDraft.value=""
    searchExpanded.value=false
    focusManager.clearFocus()
    keyboard?.hide()
    // Calling search("") only when a query is active avoids re-running an unfiltered search that
    // changes nothing.
    if (state.query.isNotEmpty()) state.search("")
}

@Composable
private fun BoxScope.libraryPullContent(listState: LazyListState, searchExpanded: MutableState<Boolean>, searchDraft: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, state: AppState, onAccount: () -> Unit, typeListState: LazyListState, showFilters: MutableState<Boolean>, extraFilters: Int, compact: Boolean, searchFocus: FocusRequester, requestSearchFocus: MutableState<Boolean>, types: List<String>) {
    LazyColumn(Modifier.fillMaxSize(), listState) {
        libraryListContent(
            state = state,
            searchExpanded = searchExpanded,
            searchDraft = searchDraft,
            focusManager = focusManager,
            keyboard = keyboard,
            searchFocus = searchFocus,
            onAccount = onAccount,
            requestSearchFocus = requestSearchFocus,
            typeListState = typeListState,
            showFilters = showFilters,
            types = types,
            extraFilters = extraFilters,
            compact = compact,
        )
    }
}

private fun LazyListScope.libraryListContent(state: AppState, searchExpanded: MutableState<Boolean>, searchDraft: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, searchFocus: FocusRequester, onAccount: () -> Unit, requestSearchFocus: MutableState<Boolean>, typeListState: LazyListState, showFilters: MutableState<Boolean>, types: List<String>, extraFilters: Int, compact: Boolean) {
    item {
        libraryListHeader(
            searchExpanded = searchExpanded,
            searchDraft = searchDraft,
            focusManager = focusManager,
            keyboard = keyboard,
            state = state,
            searchFocus = searchFocus,
            onAccount = onAccount,
            requestSearchFocus = requestSearchFocus,
            typeListState = typeListState,
            showFilters = showFilters,
            types = types,
            extraFilters = extraFilters,
            scope = this,
        )
    }
    // state.error is read again rather than smart-cast, so the elvis fallback is what gives Text a
    // non-null string.
    if (state.error != null) item { Text(state.error ?: "", Modifier.padding(16.dp), color = Color(0xFF9E4339)) }
    // Shown only once loading has finished, so the empty message never appears during a load. The
    // "trashed" lifecycle gets its own wording.
    if (state.items.isEmpty() && !state.loadingItems) item { Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(if (state.lifecycle=="trashed") "最近删除是空的" else "没有找到符合条件的收藏", color=Ink, fontSize=20.sp); Spacer(Modifier.height(7.dp)); Text(if (state.lifecycle=="trashed") "移入最近删除的内容会在这里保留 30 天。" else "可以调整搜索或筛选；也可以从小助手、浏览器或手机分享收进来。", color=Muted) } }
    // Keying by id keeps each card's composition tied to its item across reloads. Compose requires
    // keys to be unique, so duplicate ids in state.items would fail.
    items(
        items = state.items,
        key = { it.id },
    ) { item ->
        LinkCard(item, compact, selecting=state.selecting, selected=state.selected.contains(item.id), onLongPress={state.startSelecting(item.id)}) { if (state.selecting) state.toggleSelected(item.id) else Haptics.tap(); }
    }
    // This key shares a namespace with item ids, so no item id may equal "page-retry". Tapping the
    // error retries the next page through state.more().
    if (state.moreError != null) item(key="page-retry") { TextButton(onClick={ state.more() }, Modifier.fillMaxWidth()) { Text(state.moreError ?: "", color=Muted) } }
    // A refresh does not show this bottom spinner.
    if (state.loadingItems && !state.refreshingItems) item { Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement=Arrangement.Center){ CircularProgressIndicator(Modifier.size(22.dp), strokeWidth=2.dp, color=Blue) } }
    // Leaves 96dp of blank space after the last row.
    item { Spacer(Modifier.fillMaxWidth().height(96.dp)) }
}
