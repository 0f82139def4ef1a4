package com.mivatec.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

internal val Paper = Color(0xFFF8F7F3)

internal val Ink = Color(0xFF1F2927)
internal val Muted = Color(0xFF68736F)

internal val Rule = Color(0xFFE2E3DB)

internal val Accent = Color(0xFF315A4E)
internal val Pale = Color(0xFFEBEEE7)

/**
 * Picks one full screen at a time and lays the share dialogs, the collect dialog and the transient
 * notice over it.
 */
@Composable
internal fun MivatecHome(
    state: AppState,
    incoming: IncomingShare?,
    onShareHandled: () -> Unit,
    onReturnToSource: () -> Unit,
) {
    // Plain remember: these flags reset when the activity is recreated, unlike libraryCollapsed,
    // which is saved.
    var showAccount by remember { mutableStateOf(false) }
    var showCollect by remember { mutableStateOf(false) }
    // Keyed by account, so every account starts with the library expanded.
    var libraryCollapsed by rememberSaveable(state.account) { mutableStateOf(false) }
    // A fresh scroll position for every distinct library view.
    val libraryListState = androidx.compose.runtime.key(
        state.account,
        state.filter,
        state.query,
        state.lifecycle,
        state.readFilter,
        state.attentionFilter,
    ) { rememberLazyListState() }
    val typeListState = androidx.compose.runtime.key(state.account) { rememberLazyListState() }
    // After a save from the Share Sheet, reopen the library list and return it
    // to its first item.
    LaunchedEffect(state.shareListGeneration) {
        // Zero means no share save has finished yet, so the first composition neither expands nor
        // scrolls the list.
        if (state.shareListGeneration > 0) {
            libraryCollapsed = false
            libraryListState.scrollToItem(0)
        }
    }
    // Only hand over the share once the signed-in account can actually use it.
    LaunchedEffect(incoming?.id, state.loggedIn, state.pendingDeletion) {
        // Keyed on the share id as well, so a new share runs again while the same one waiting for
        // sign-in is retried once login completes.
        if (incoming != null && state.loggedIn && !state.pendingDeletion) {
            state.collectShared(incoming.text, incoming)
            onShareHandled()
        }
    }
    // Clears the overlays on sign-out so the next sign-in lands on the library, not on the account
    // screen or the collect dialog.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn) {
            showAccount = false
            showCollect = false
        }
    }
    // Only the status-bar strip above the Surface shows this black background.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars), color = Paper) {
            // Order matters: while the session is being checked nothing else shows, and pending
            // deletion is only reachable once signed in.
            when {
                state.checking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                !state.loggedIn -> LoginScreen(state, incoming != null)
                state.pendingDeletion -> PendingDeletionScreen(state)
                showAccount -> AccountScreen(state, onBack = { showAccount = false })
                else ->
                    BoxWithConstraints(
                        modifier =
                            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        val configuration = LocalConfiguration.current
                        // Two panes depend on both the device's smallest width and the width
                        // available right now.
                        val wide = ScreenLayoutPolicy.twoPanes(
                            smallestWidthDp = configuration.smallestScreenWidthDp,
                            availableWidth = maxWidth,
                        )
                        // Width of the list pane in the two-pane layout.
                        val listWidth = (maxWidth * 0.38f).coerceIn(248.dp, 420.dp)

                        // Whether the open article currently takes the reading focus.
                        val focused = readingFocusActive(
                            isTwoPaneLayout = wide,
                            detailArticlePresent = state.selected != null,
                            libraryCollapsed = libraryCollapsed,
                        )

                        // In the two-pane layout, open an article when none is selected.
                        LaunchedEffect(wide, state.selected == null) {
                            // Runs again whenever the selection is cleared in two-pane mode, so
                            // the detail pane refills with the first article; with no articles it
                            // stays empty.
                            if (wide && state.selected == null && state.docs.isNotEmpty()) {
                                state.selectListArticle(state.docs.first(), libraryCollapsed)
                            }
                        }

                        // Back leaves the open article.
                        BackHandler(enabled = state.selected != null) {
                            handleReadingBack(focused, state, onLibraryOpened = {
                                libraryCollapsed = false
                            })
                        }

                        ReadingPaneLayout(
                            isTwoPaneLayout = wide,
                            hasSelection = state.selected != null,
                            libraryCollapsed = libraryCollapsed,
                            twoPaneListWidth = listWidth,
                            listPane = { modifier, showFilterDrawer ->
                                readingListContent(
                                    state,
                                    libraryListState,
                                    typeListState,
                                    wide,
                                    onOpenAccount = { showAccount = true },
                                    onOpenCollect = { showCollect = true },
                                    modifier,
                                    showFilterDrawer,
                                )
                            },
                            detailPane = { modifier ->
                                readingDetailContent(
                                    state,
                                    wide,
                                    onExpand = { libraryCollapsed = true },
                                    onRestore = { libraryCollapsed = false },
                                    modifier,
                                )
                            },
                        )
                        state.notice?.let { notice ->
                            // Clear the notice again after a short while.
                            LaunchedEffect(notice) {
                                // Keyed on the notice text, so a different notice restarts the 3.5
                                // second timer, and clearing it early cancels this effect.
                                delay(3500)
                                state.dismissNotice()
                            }
                            Surface(
                                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                                shape = RoundedCornerShape(6.dp), color = Ink, shadowElevation = 6.dp,
                            ) { Text(notice, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White) }
                        }
                    }
            }
        }
    }
    if (showCollect) {
        // Remembered inside the if, so the topic starts empty each time the dialog opens.
        var topic by remember { mutableStateOf("") }
        SimpleDialog(onDismiss = { showCollect = false }) {
            simpleDialogContent(
                state = state,
                topic = topic,
                onTopicChange = { topic = it },
                onCollected = { showCollect = false },
            )
        }
    }
    // A share-sheet save finished: offer to return to the originating screen
    // (or dismiss and stay).
    state.shareConfirmation?.let { fact ->
        ShareSavedDialog(
            fact = fact,
            onReturnToSource = onReturnToSource,
            onDismiss = {
                shareSavedDismiss(state, { showAccount = it }, { showCollect = it })
            },
        )
    }
    // The Share Sheet save failed: tell the user and offer a way back.
    state.shareFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = { state.dismissShareConfirmation() },
            confirmButton = {
                TextButton(
                    onClick = state::dismissShareConfirmation,
                ) { Text(MainActivityStrings.SHARE_FAILURE_DISMISS) }
            },
            dismissButton = {
                shareFailureDismissButton(onReturnToSource, failure)
            },
            title = { Text(MainActivityStrings.SHARE_FAILURE_TITLE) },
            text = {
                Text(MainActivityStrings.SHARE_FAILURE_GENERIC)
            },
            shape = RoundedCornerShape(7.dp),
        )
    }
}
