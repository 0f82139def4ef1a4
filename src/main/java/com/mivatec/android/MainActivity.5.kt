package com.mivatec.android

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

private val Paper = Color(0xFFF8F7F3)
private val Ink = Color(0xFF1F2927)
private val Muted = Color(0xFF68736F)
private val Accent = Color(0xFF315A4E)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LibraryScreen(
    state: AppState,
    modifier: Modifier,
    listState: LazyListState,
    typeListState: LazyListState,
    compact: Boolean,
    paneVisible: Boolean = true,
    onAccount: () -> Unit,
    onCollect: () -> Unit,
) {
    // Keyed on shareListGeneration, so the draft survives recomposition but resets to state.query
    // whenever the generation changes.
    val searchDraft = remember(state.shareListGeneration) {
        mutableStateOf(state.query)
    }
    // Search opens already expanded when a non-blank query is carried in, so the active query
    // stays visible.
    val searchExpanded = remember(state.shareListGeneration) {
        mutableStateOf(state.query.isNotBlank())
    }
    val requestSearchFocus = remember { mutableStateOf(false) }
    // A new generation also closes any open filter dialog.
    val showFilters = remember(state.shareListGeneration) { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Counts active non-default filters, from 0 to 3. For example, trashed plus the attention
    // filter gives 2; readFilter still counts even though its buttons are shown only for "active".
    val extraFilters = (if (state.lifecycle == "trashed") 1 else 0) +
        (if (state.readFilter != "all") 1 else 0) +
        (if (state.attentionFilter) 1 else 0)
    val types = listOf(
        "all" to "全部", "link" to "文章", "image" to "图片", "text" to "文字",
        "voice" to "语音", "video" to "视频", "file" to "文件",
        "contact" to "名片", "location" to "位置", "emoji" to "表情",
    )
    // Debug builds log the scroll position at mount and dispose, to show whether the list position
    // is kept.
    DisposableEffect(listState) {
        if (BuildConfig.DEBUG) Log.d(
            "MivaTecList",
            "mounted index=${listState.firstVisibleItemIndex} offset=${listState.firstVisibleItemScrollOffset}",
        )
        onDispose {
            if (BuildConfig.DEBUG) Log.d(
                "MivaTecList",
                "disposed index=${listState.firstVisibleItemIndex} offset=${listState.firstVisibleItemScrollOffset}",
            )
        }
    }
    /**
     * 列表滚动接近末尾时，按视图状态请求下一页。
     */
    LaunchedEffect(listState, state, paneVisible) {
        // Re-evaluated whenever the layout or state changes. A null result means no request; the
        // hidden pane always yields null.
        snapshotFlow {
            val layout = listState.layoutInfo
            if (!paneVisible) return@snapshotFlow null
            nextVisiblePage(
                state.nextCursor,
                state.items.size,
                layout.visibleItemsInfo.lastOrNull()?.index ?: -1,
                layout.totalItemsCount,
                state.loadingItems,
                state.moreError,
            )
        }
            .distinctUntilChanged()
            .collect { page ->
                if (BuildConfig.DEBUG) Log.d(
                    "MivaTecList",
                    "ownership collector request=$page loadingItems=${state.loadingItems} hasMore=${state.nextCursor != null} moreError=${state.moreError != null}",
                )
                page?.also(state::loadMore)
            }
    }

    // Back is intercepted only while search is expanded in a visible pane; otherwise it falls
    // through to the default handling.
    val backEnabled = isSearchExpanded(searchExpanded) && paneVisible
    BackHandler(backEnabled) {
        closeSearch(focusManager, keyboard, state, searchDraft, searchExpanded)
    }
    // 窗格隐藏时清焦点并收起键盘。
    LaunchedEffect(paneVisible) {
        if (!paneVisible) {
            // Drops any pending focus request, so the field does not grab focus and the keyboard
            // when the pane is shown again.
            setSearchFocusRequested(requestSearchFocus, false)
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    // Keyed on both values, so it reruns when either changes. Clearing the flag afterwards makes
    // each request move focus only once.
    LaunchedEffect(isSearchExpanded(searchExpanded), isSearchFocusRequested(requestSearchFocus)) {
        if (isSearchExpanded(searchExpanded) && isSearchFocusRequested(requestSearchFocus)) {
            searchFocus.requestFocus()
            keyboard?.show()
            setSearchFocusRequested(requestSearchFocus, false)
        }
    }
    Box(modifier.background(Paper), contentAlignment = Alignment.TopStart) {
        /**
         * 下拉刷新：PullToRefreshBox 包裹整页列表，下拉即调 refreshFromGesture。
         */
        PullToRefreshBox(
            isRefreshing = state.refreshingItems,
            onRefresh = state::refreshFromGesture,
            modifier = Modifier.fillMaxSize(),
        ) {
            LibraryScreenContent(
                listState = listState,
                searchExpanded = searchExpanded,
                searchDraft = searchDraft,
                focusManager = focusManager,
                keyboard = keyboard,
                state = state,
                onAccount = onAccount,
                typeListState = typeListState,
                showFilters = showFilters,
                extraFilters = extraFilters,
                compact = compact,
                searchFocus = searchFocus,
                requestSearchFocus = requestSearchFocus,
                types = types,
            )
        }

        // The collect button is hidden while searching, so it cannot sit over the search results.
        if (!isSearchExpanded(searchExpanded)) {
            Surface(
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                shape = RoundedCornerShape(5.dp),
                color = Accent,
                shadowElevation = 3.dp,
            ) {
                Box(Modifier.size(48.dp).clickable(onClick = onCollect), contentAlignment = Alignment.Center) {
                    Text("＋", color = Color.White, fontSize = 23.sp)
                }
            }
        }
    }
    if (isShowFilters(showFilters)) {
        SimpleDialog({ setShowFilters(showFilters, false) }) {
            Text("筛选收藏", style = MaterialTheme.typography.titleLarge, color = Ink)
            Spacer(Modifier.height(12.dp))
            Text("位置", color = Muted)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Every choice in the dialog applies at once and closes the dialog.
                TextButton(onClick = { state.chooseLifecycle("active");setShowFilters(showFilters, false) }) {
                    Text("收藏", color = if (state.lifecycle == "active") Accent else Muted)
                }
                TextButton(onClick = { state.chooseLifecycle("trashed");setShowFilters(showFilters, false) }) {
                    Text("最近删除", color = if (state.lifecycle == "trashed") Accent else Muted)
                }
            }
            // The read-state and attention filters are offered only for active items, not for
            // recently deleted ones.
            if (state.lifecycle == "active") {
                Text("阅读状态", color = Muted)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    listOf("all" to "全部", "unread" to "未读", "read" to "已读").forEach { (key, label) ->
                        TextButton(onClick = { state.chooseReadFilter(key);setShowFilters(showFilters, false) }) {
                            ReadFilterButtonContent(label, state, key)
                        }
                    }
                }
                TextButton(onClick = { state.chooseAttentionFilter(!state.attentionFilter);setShowFilters(showFilters, false) }) {
                    Text(if (state.attentionFilter) "✓ 只看保存异常" else "只看保存异常", color = Accent)
                }
            }
        }
    }

}
