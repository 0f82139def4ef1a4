/*
 * Hosts the app's Compose screen tree and passes Android lifecycle, intent, touch and memory
 * events to it. A plain-text ACTION_SEND intent becomes an IncomingShare held in Compose state.
 * Its id is kept across recreation, and the share is cleared once MivatecHome reports it handled.
 * The AppState view model is created inside setContent and also cached in a field, so that
 * lifecycle, touch and trim callbacks can reach its updates and preparedReading objects; until the
 * first composition's effect runs, that field is null and those callbacks do nothing. MivatecHome
 * picks one full-screen state and layers dialogs for collecting, filtering and share results on
 * top. It hands MutableState holders to helper functions so they can flip panes and overlays.
 */
package com.mivatec.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.key
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.window.Dialog

class MainActivity : ComponentActivity() {
    /**
     * Backed by snapshot state, so assigning it from onNewIntent or onShareHandled recomposes
     * MivatecHome with the new or cleared share.
     */
    private var incomingShare: IncomingShare? by mutableStateOf(null)
    /**
     * Assigned from the LaunchedEffect in setContent, so it is null until the first composition;
     * onStart, touch and trim callbacks that run before then skip their AppState work.
     */
    private var appState: AppState? = null
    /**
     * Number of videos now in fullscreen; a counter rather than a flag, so overlapping begin and
     * end calls leave fullscreen state on until the last one ends.
     */
    private var fullscreenVideos = 0

    /**
     * Raises the count, marks the prepared reading as media-busy, then re-evaluates orientation,
     * which now passes videoFullscreen = true to the rotation policy.
     */
    internal fun beginVideoFullscreen() {
        fullscreenVideos++
        appState?.preparedReading?.mediaBusy = true
        updateScreenOrientation()
    }

    internal fun endVideoFullscreen() {
        // Clamped at zero, so an unmatched end cannot push the count negative; for example begin,
        // end, end leaves 0, not -1.
        fullscreenVideos = (fullscreenVideos - 1).coerceAtLeast(0)
        // Stays busy while another fullscreen video remains; two begins and one end leave the
        // count at 1 and mediaBusy true.
        appState?.preparedReading?.mediaBusy = fullscreenVideos > 0
        updateScreenOrientation()
    }

    /**
     * Asks ScreenLayoutPolicy whether rotation is allowed, given the smallest screen width, the
     * fullscreen video count and multi-window mode, and maps a yes to user-controlled rotation and
     * a no to locked portrait.
     */
    private fun updateScreenOrientation() {
        val orientation = if (
            ScreenLayoutPolicy.allowRotation(
                smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp,
                videoFullscreen = fullscreenVideos > 0,
                multiWindow = isInMultiWindowMode
            )
        ) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Assigned only when the value differs, so repeated calls from configuration changes do
        // not request the same orientation again.
        if (requestedOrientation != orientation) requestedOrientation = orientation
    }

    /**
     * Smallest width and multi-window mode can change with a new configuration, so the orientation
     * decision is made again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenOrientation()
    }

    override fun onStart() {
        super.onStart()
        // On the very first start appState is still null; the LaunchedEffect in setContent makes
        // the same two foreground calls once the view model exists.
        appState?.let { state ->
            state.updates.onForeground()
            state.preparedReading.onAppForeground(this)
        }
    }

    override fun onStop() {
        // Skipped while the activity is being recreated for a configuration change, so a rotation
        // is not reported to updates as going to the background.
        if (!isChangingConfigurations) appState?.updates?.onBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before content is set, so the first frame already uses the chosen orientation.
        updateScreenOrientation()
        // Lays content out edge to edge; the composables below add status-bar and safe-drawing
        // inset padding themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // False keeps the status-bar icons light, so they stay visible on the black Box that
            // fills the status-bar strip in MivatecHome.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }
        // After recreation the intent still carries an unhandled share's text, and the saved id is
        // reused, so the LaunchedEffect keyed on incoming?.id does not treat the same share as
        // new.
        incomingShare = readIncomingShare(intent, savedInstanceState?.getString("pending-share-id"))
        setContent {
            // viewModel scopes AppState to this activity's view-model store, so the same instance
            // survives configuration changes; the factory receives the application context, not
            // the activity.
            val state: AppState = viewModel(factory = AppState.factory(applicationContext))
            // Keyed on the view model, so a recreated activity runs this once for its new
            // composition and re-caches the surviving instance.
            LaunchedEffect(state) {
                appState = state
                state.updates.onForeground()
                state.preparedReading.onAppForeground(this@MainActivity)
            }
            // Attach and detach are paired with this composition, so when the activity is
            // recreated the old instance is detached from the shared reading state and the new one
            // attached.
            DisposableEffect(state) {
                state.preparedReading.attach(this@MainActivity)
                onDispose { state.preparedReading.detach(this@MainActivity) }
            }
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Accent,
                    onPrimary = Color.White,
                    background = Paper,
                    surface = Paper,
                    onSurface = Ink,
                    surfaceVariant = Pale,
                    outline = Rule
                )
            ) {
                // Handling a share also removes EXTRA_TEXT from the stored intent, so a later
                // recreation reads no share instead of collecting the same text twice; returning
                // to the source clears the confirmation before finishing.
                MivatecHome(
                    state = state,
                    incoming = incomingShare,
                    onShareHandled = {
                        incomingShare = null
                        this@MainActivity.intent?.removeExtra(Intent.EXTRA_TEXT)
                    },
                    onReturnToSource = {
                        state.dismissShareConfirmation()
                        finish()
                    }
                )
                // Reads the same updates object that onStart and onStop notify about foreground
                // and background.
                ClientUpdatePrompt(state.updates)
            }
        }
    }

    /**
     * A new intent replaces the stored one and recomputes the share with a fresh id; any intent
     * that is not a plain-text send sets the pending share to null.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        incomingShare = readIncomingShare(intent)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Touch down and move mark the reader as interacting.
        if (event.actionMasked in setOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE)) {
            appState?.preparedReading?.interacting()
        }
        // The event is always passed on, so marking interaction never consumes a touch.
        return super.dispatchTouchEvent(event)
    }

    /**
     * The check relies on the ordering of trim levels: RUNNING_LOW and RUNNING_CRITICAL match
     * exactly and every level at or above TRIM_MEMORY_BACKGROUND matches, so RUNNING_MODERATE and
     * UI_HIDDEN alone do not call memoryPressure.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Running low or critical, or the app has moved to the background.
        if (
            level == TRIM_MEMORY_RUNNING_LOW ||
            level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_BACKGROUND
        ) appState?.preparedReading?.memoryPressure()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the id is saved; the text and source name are read again from the intent in
        // onCreate.
        incomingShare?.let { outState.putString("pending-share-id", it.id) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds a share from the intent, or returns null when the intent carries no usable text;
     * restoredId keeps a share's identity across recreation.
     */
    private fun readIncomingShare(intent: Intent?, restoredId: String? = null): IncomingShare? {
        // Only plain-text sends qualify; any other action or MIME type, or a null intent, yields
        // no share.
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return null
        // Missing or blank text also yields no share, so whitespace-only input never reaches
        // collectShared.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf(String::isNotBlank) ?: return null
        val caller = callingPackage ?: referrer?.takeIf { it.scheme == "android-app" }?.host
        // A share that comes from this app itself gets no source name.
        val source = caller?.takeIf { it != packageName }?.let { packageName ->
            runCatching {
                // The label is stripped of control characters and cut to 20 characters, so a
                // 26-character label keeps only its first 20.
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0))
                    .toString()
                    .replace(Regex("[\\p{Cntrl}]"), "")
                    .take(20)
            }.getOrNull()
        }
        // A restored id takes precedence over a fresh random UUID, so every new share gets a
        // distinct id that the effects in MivatecHome can key on.
        return IncomingShare(restoredId ?: UUID.randomUUID().toString(), text, source)
    }
}

/**
 * Shared palette, used both by the theme built in onCreate and directly by the composables below.
 */
internal val Paper = Color(0xFFF8F7F3)

internal val Ink = Color(0xFF1F2927)
internal val Muted = Color(0xFF68736F)

internal val Rule = Color(0xFFE2E3DB)

internal val Accent = Color(0xFF315A4E)
internal val Pale = Color(0xFFEBEEE7)

/**
 * Picks one full-screen state in order: checking, signed out, pending deletion, account, then the
 * library. The first true condition wins, so a signed-out user with showAccount still true sees
 * the login screen.
 */
@Composable
internal fun MivatecHome(
    state: AppState,
    incoming: IncomingShare?,
    onShareHandled: () -> Unit,
    onReturnToSource: () -> Unit,
) {
    // Held as MutableState objects as well as delegated vars, so helpers such as LibraryPane,
    // ShareContent and dismissShare can change them.
    val showAccountState = remember { mutableStateOf(false) }
    var showAccount by showAccountState
    val showCollectState = remember { mutableStateOf(false) }
    var showCollect by showCollectState
    // Keyed by account, so every account starts with the library expanded.
    val libraryCollapsedState = rememberSaveable(state.account) { mutableStateOf(false) }
    var libraryCollapsed by libraryCollapsedState
    // A fresh scroll position for every distinct library view.
    val libraryListState = key(
        state.account,
        state.filter,
        state.query,
        state.lifecycle,
        state.readFilter,
        state.attentionFilter,
    ) { rememberLazyListState() }
    // The type chip row keeps its scroll position across filter changes and resets only when the
    // account changes.
    val typeListState = key(state.account) { rememberLazyListState() }
    // After a save from the Share Sheet, reopen the library list and return it
    // to its first item.
    LaunchedEffect(state.shareListGeneration) {
        // A generation of zero or below is skipped, so only a positive generation expands the
        // library and scrolls it to the top.
        if (state.shareListGeneration > 0) {
            libraryCollapsed = false
            libraryListState.scrollToItem(0)
        }
    }
    // Only hand over the share once the signed-in account can actually use it.
    LaunchedEffect(incoming?.id, state.loggedIn, state.pendingDeletion) {
        // Keyed on the share id and on login and deletion state, so a share that arrived while
        // signed out is collected as soon as login completes; onShareHandled then nulls incoming,
        // and the effect re-runs with nothing to do.
        if (incoming != null && state.loggedIn && !state.pendingDeletion) {
            state.collectShared(incoming.text, incoming)
            onShareHandled()
        }
    }
    // Signing out closes the account and collect overlays, so the next login starts at the
    // library.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn) {
            showAccount = false
            showCollect = false
        }
    }
    // The black background shows only in the status-bar strip that the inset-padded Surface leaves
    // uncovered.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars), color = Paper) {
            when {
                state.checking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                !state.loggedIn -> LoginScreen(state, incoming != null)
                state.pendingDeletion -> PendingDeletionScreen(state)
                showAccount -> AccountScreen(state, onClose = { showAccount = false })
                else ->
                    BoxWithConstraints(
                        modifier =
                            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        val configuration = LocalConfiguration.current
                        // twoPanes uses the smallest width and the available width to decide
                        // whether the list and detail sit side by side. The list pane then takes
                        // 38% of maxWidth, kept within 248 to 420 dp: 900 dp gives 342 dp, and
                        // 1200 dp is capped at 420 dp.
                        val wide = ScreenLayoutPolicy.twoPanes(
                            smallestWidthDp = configuration.smallestScreenWidthDp,
                            availableWidth = maxWidth,
                        )
                        // Width of the list pane in the two-pane layout.
                        val listWidth = (maxWidth * 0.38f).coerceIn(248.dp, 420.dp)

                        // Whether the open article currently takes the reading focus.
                        val focused = readingFocusActive(
                            wide = wide,
                            hasSelection = state.selected != null,
                            collapsed = libraryCollapsed,
                        )

                        // In the two-pane layout, open an article when none is selected.
                        LaunchedEffect(wide, state.selected == null, state.items.isEmpty()) {
                            // Runs again whenever the selection is cleared in two-pane mode, so
                            // the detail pane refills with the first article; with no articles it
                            // stays empty until the list arrives.
                            // A narrow layout or a cleared selection expands the library first.
                            expandLibraryIfNarrowOrUnselected(wide, state, libraryCollapsedState)
                            // Narrow layouts never auto-open an item, so clearing a selection
                            // there returns to the list rather than to another article.
                            if (wide && state.selected == null && state.items.isNotEmpty()) {
                                state.open(state.items.first())
                            }
                        }

                        // Back leaves the open article.
                        BackHandler(enabled = state.selected != null) {
                            // Enabled only while an article is selected, so with nothing open Back
                            // falls through to the default handling.
                            onDetailBack(focused, state, libraryCollapsedState)
                        }

                        // ReadingPaneLayout receives both panes as lambdas and decides their
                        // placement; the library lambda also gets whether that pane is visible,
                        // which LibraryScreen uses to pause paging and drop search focus.
                        ReadingPaneLayout(
                            wide = wide,
                            hasSelection = state.selected != null,
                            collapsed = libraryCollapsed,
                            listWidth = listWidth,
                            library = { modifier, libraryVisible ->
                                LibraryPane(
                                    state,
                                    libraryListState,
                                    typeListState,
                                    wide,
                                    showAccountState,
                                    showCollectState,
                                    modifier,
                                    libraryVisible,
                                )
                            },
                            detail = { modifier ->
                                LibraryDetailPane(
                                    state,
                                    wide,
                                    libraryCollapsedState,
                                    focused,
                                    modifier,
                                )
                            },
                        )
                        // The notice is drawn last inside BoxWithConstraints, so it sits above
                        // both panes at the bottom centre.
                        state.notice?.let { notice ->
                            // Clear the notice again after a short while.
                            LaunchedEffect(notice) {
                                // Keyed on the notice text, so replacing it with a different text
                                // restarts the 3500 ms countdown.
                                delay(3500)
                                state.notice = null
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
    // The dialogs below are composed outside the Box, so they appear over whichever screen the
    // when branch picked.
    if (showCollect) {
        // Remembered inside the if, so the input starts empty each time the dialog opens.
        val inputState = remember { mutableStateOf("") }
        // Dismissing by tapping outside or pressing Back only closes the dialog; nothing typed is
        // collected.
        SimpleDialog(onDismiss = { showCollect = false }) {
            ShareContent(state, inputState, showCollectState)
        }
    }
    // A share-sheet save finished: offer to return to the originating screen
    // (or dismiss and stay).
    state.shareConfirmation?.let { confirmation ->
        ShareSavedDialog(
            confirmation = confirmation,
            onReturnToSource = onReturnToSource,
            onDismiss = {
                dismissShare(state, showAccountState, showCollectState)
            },
        )
    }
    // The Share Sheet save failed: tell the user and offer a way back.
    state.shareFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = { state.dismissShareConfirmation() },
            confirmButton = {
                TextButton(onClick = RetryFailedShare(state)) { Text("重试") }
                TextButton(
                    onClick = state::dismissShareConfirmation,
                ) { Text(MainActivityStrings.SHARE_FAILURE_DISMISS) }
            },
            dismissButton = {
                ReturnButton(onReturnToSource, failure)
            },
            title = { Text(MainActivityStrings.SHARE_FAILURE_TITLE) },
            text = {
                Text(MainActivityStrings.SHARE_FAILURE_GENERIC)
            },
            shape = RoundedCornerShape(7.dp),
        )
    }
}

/**
 * Named accessors over value, used by the helper functions so each MutableState's role reads
 * clearly at the call site; they add no logic.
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

// Back in reading focus expands the library again; otherwise it closes the open item.
private fun onDetailBack(
    focused: Boolean,
    state: AppState,
    libraryCollapsed: MutableState<Boolean>
) {
    // In reading focus one Back press only brings the library back, and the article stays open; a
    // second press then closes it.
    if (focused) {
        libraryCollapsed.isLibraryCollapsed = false
    } else {
        state.closeItem()
    }
}

/**
 * Turns the MutableState holders into plain callbacks that open the account screen or the collect
 * dialog; twoPane is passed as LibraryScreen's compact argument.
 */
@Composable
private fun LibraryPane(
    state: AppState,
    libraryListState: LazyListState,
    typeListState: LazyListState,
    twoPane: Boolean,
    showAccount: MutableState<Boolean>,
    showCollect: MutableState<Boolean>,
    modifier: Modifier,
    libraryVisible: Boolean
) = LibraryScreen(
    state,
    modifier,
    libraryListState,
    typeListState,
    twoPane,
    libraryVisible,
    { showAccount.isAccountShown = true },
    { showCollect.isCollectShown = true }
)

/**
 * The collapse toggle is offered only in two-pane mode with a selected article; in every other
 * case DetailScreen gets null.
 */
@Composable
private fun LibraryDetailPane(
    state: AppState,
    twoPane: Boolean,
    libraryCollapsed: MutableState<Boolean>,
    focused: Boolean,
    modifier: Modifier
) = DetailScreen(
    state,
    modifier,
    twoPane,
    if (twoPane && state.selected != null) {
        { libraryCollapsed.isLibraryCollapsed = !libraryCollapsed.isLibraryCollapsed }
    } else {
        null
    },
    focused
)

private var MutableState<String>.inputText: String
    get() = value
    set(text) { value = text }

/**
 * Body of the manual collect dialog; its input state lives in MivatecHome, which creates it fresh
 * each time the dialog opens.
 */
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
    // Disabled while the draft is blank or state is busy, so input of only spaces cannot be
    // submitted; the untrimmed text goes to collectShared, and the dialog closes at once without
    // waiting for the result.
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

/**
 * Closes both overlays before stayAfterShare, so dismissing the saved dialog leaves the user on
 * the library.
 */
private fun dismissShare(
    state: AppState,
    showAccount: MutableState<Boolean>,
    showCollect: MutableState<Boolean>
) {
    showAccount.isAccountShown = false
    showCollect.isCollectShown = false
    state.stayAfterShare()
}

/**
 * The label comes from shareReturnLabel with the share's source name, which is null when the app
 * shared to itself or the name could not be read.
 */
@Composable
private fun ReturnButton(
    onReturnToSource: () -> Unit,
    failed: IncomingShare
) = TextButton(onClick = onReturnToSource) {
    Text(shareReturnLabel(failed.sourceName))
}

/*
 * Draws the login screen: the heading, the identifier and password
 * fields, the notice and error lines, and the sign-in and register-toggle buttons.
 */
@Composable private fun LoginScreen(state: AppState, hasPendingShare: Boolean) {
    // Plain remember, not rememberSaveable, so the typed identifier and password are lost when the
    // activity is recreated.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Switches the heading, the button text and the register flag passed to signIn between sign-in
    // and account creation.
    var register by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().widthIn(max = 430.dp).padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_mivatec), "MivaTec", Modifier.size(36.dp))
                Spacer(Modifier.width(8.dp))
                Text("MivaTec", color = Ink, fontSize = 29.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(44.dp))
            Text(if (register) "创建你的空间" else "回来，继续阅读", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // The subtitle changes only when a share is waiting for login, so the user knows it
            // will be collected afterwards.
            Text(if (hasPendingShare) "登录后会把刚分享的内容收进你的账户。" else "散落的信息，在这里慢慢连成你的脉络。", color = Muted)
            state.notice?.let { Text(it, color = Accent, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(30.dp))
            OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next))
            Spacer(Modifier.height(12.dp))
            // The keyboard's Done action submits with the same three arguments as the button
            // below.
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { state.signIn(identifier, password, register) }))
            state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = Color(0xFF9E4339), fontSize = 13.sp) }
            Spacer(Modifier.height(20.dp))
            // Both fields must be non-blank and no request may be in flight; a password of only
            // spaces keeps the button disabled.
            val enabled = identifier.isNotBlank() && password.isNotBlank() && !state.busy
            Button(onClick = { state.signIn(identifier, password, register) }, enabled = enabled, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(5.dp)) { Text(if (register) "创建账户" else "登录") }
            TextButton(onClick = { register = !register }) { Text(if (register) "已有账户？登录" else "还没有账户？注册") }
        }
    }
}

/**
 * Thin readers and writers over the search and filter MutableState holders, used by
 * LibraryScreen's effects and handlers.
 */
private fun isSearchExpanded(searchExpanded: MutableState<Boolean>): Boolean = searchExpanded.value

private fun isSearchFocusRequested(requestSearchFocus: MutableState<Boolean>): Boolean = requestSearchFocus.value

private fun setSearchFocusRequested(requestSearchFocus: MutableState<Boolean>, requested: Boolean) { requestSearchFocus.value = requested }

private fun isShowFilters(showFilters: MutableState<Boolean>): Boolean = showFilters.value

private fun setShowFilters(showFilters: MutableState<Boolean>, shown: Boolean) { showFilters.value = shown }

/**
 * Library list with a collapsible search, type chips, a filter dialog, paging and pull-to-refresh;
 * paneVisible false pauses paging and drops focus while the pane is hidden.
 */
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
    // Keyed on shareListGeneration, so a share-sheet save resets the draft to the current query,
    // reopens the search only if a query is active, and closes the filter dialog.
    val searchDraft = remember(state.shareListGeneration) {
        mutableStateOf(state.query)
    }
    val searchExpanded = remember(state.shareListGeneration) {
        mutableStateOf(state.query.isNotBlank())
    }
    // One-shot flag: something sets it to ask for focus, and the effect below consumes it and
    // resets it to false.
    val requestSearchFocus = remember { mutableStateOf(false) }
    val showFilters = remember(state.shareListGeneration) { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Counts the filters set away from their defaults besides the type: trashed plus unread gives
    // 2, and attention alone gives 1.
    val extraFilters = (if (state.lifecycle == "trashed") 1 else 0) +
        (if (state.readFilter != "all") 1 else 0) +
        (if (state.attentionFilter) 1 else 0)
    // Each key goes to chooseFilter and is compared with state.filter to highlight its chip; the
    // label is the text shown.
    val types = listOf(
        "all" to "全部", "link" to "文章", "image" to "图片", "text" to "文字",
        "voice" to "语音", "video" to "视频", "file" to "文件",
        "contact" to "名片", "location" to "位置", "emoji" to "表情",
    )
    // Debug builds log the list's scroll position when this list state enters and leaves
    // composition.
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
        // Re-reads layout and paging state whenever any of them changes; a hidden pane emits null,
        // so no page is requested while it is off screen.
        snapshotFlow {
            val layout = listState.layoutInfo
            if (!paneVisible) return@snapshotFlow null
            // When no item is visible, -1 is passed as the last visible index.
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
                // Because the flow drops repeated values, a page value triggers only one more()
                // call until nextVisiblePage returns something different.
                page?.also { state.more() }
            }
    }

    // Back closes the search only while it is open and the pane is visible, so a hidden library
    // does not take Back presses away from the detail pane.
    val backEnabled = isSearchExpanded(searchExpanded) && paneVisible
    BackHandler(backEnabled) {
        closeSearch(focusManager, keyboard, state, searchDraft, searchExpanded)
    }
    // 窗格隐藏时清焦点并收起键盘。
    LaunchedEffect(paneVisible) {
        if (!paneVisible) {
            setSearchFocusRequested(requestSearchFocus, false)
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    // Focus is requested only once the field is expanded; resetting the flag afterwards keeps
    // later recompositions from showing the keyboard again.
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
            libraryPullContent(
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

        // The add button is hidden while the search is open.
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
    // Each choice below applies immediately and closes the dialog.
    if (isShowFilters(showFilters)) {
        SimpleDialog({ setShowFilters(showFilters, false) }) {
            Text("筛选收藏", style = MaterialTheme.typography.titleLarge, color = Ink)
            Spacer(Modifier.height(12.dp))
            Text("位置", color = Muted)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { state.chooseLifecycle("active");setShowFilters(showFilters, false) }) {
                    Text("收藏", color = if (state.lifecycle == "active") Accent else Muted)
                }
                TextButton(onClick = { state.chooseLifecycle("trashed");setShowFilters(showFilters, false) }) {
                    Text("最近删除", color = if (state.lifecycle == "trashed") Accent else Muted)
                }
            }
            // Read status and the attention toggle are shown only for the active lifecycle; the
            // trashed view offers only the location choice.
            if (state.lifecycle == "active") {
                Text("阅读状态", color = Muted)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    listOf("all" to "全部", "unread" to "未读", "read" to "已读").forEach { (key, label) ->
                        TextButton(onClick = { state.chooseReadFilter(key);setShowFilters(showFilters, false) }) {
                            filterChipLabel(label, state, key)
                        }
                    }
                }
                // Flips the current attention filter, so the same button turns it both on and off.
                TextButton(onClick = { state.chooseAttentionFilter(!state.attentionFilter);setShowFilters(showFilters, false) }) {
                    Text(if (state.attentionFilter) "✓ 只看保存异常" else "只看保存异常", color = Accent)
                }
            }
        }
    }

}

// Clears the search draft, collapses the search field and drops any active query.
private fun closeSearch(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, state: AppState, searchDraft: MutableState<String>, searchExpanded: MutableState<Boolean>) {
    searchDraft.value=""
    searchExpanded.value=false
    focusManager.clearFocus()
    keyboard?.hide()
    // search("") runs only when a query is active, so closing a draft that was never submitted
    // does not reload the list.
    if (state.query.isNotEmpty()) state.search("")
}

@Composable
private fun BoxScope.libraryPullContent(listState: LazyListState, searchExpanded: MutableState<Boolean>, searchDraft: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, state: AppState, onAccount: () -> Unit, typeListState: LazyListState, showFilters: MutableState<Boolean>, extraFilters: Int, compact: Boolean, searchFocus: FocusRequester, requestSearchFocus: MutableState<Boolean>, types: List<Pair<String, String>>) {
    // The LazyColumn uses the list state from MivatecHome, so its scroll position follows that
    // state's keys rather than this composable.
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

/**
 * Emits, in order: the header, an error line, an empty message, one row per item, a page retry, a
 * loading spinner and a bottom spacer.
 */
private fun LazyListScope.libraryListContent(state: AppState, searchExpanded: MutableState<Boolean>, searchDraft: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, searchFocus: FocusRequester, onAccount: () -> Unit, requestSearchFocus: MutableState<Boolean>, typeListState: LazyListState, showFilters: MutableState<Boolean>, types: List<Pair<String, String>>, extraFilters: Int, compact: Boolean) {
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
    // The error is shown above the rows, so the rows that are already loaded stay visible beneath
    // it.
    if (state.error != null) item { Text(state.error ?: "", Modifier.padding(16.dp), color = Color(0xFF9E4339)) }
    // The empty message waits until loading stops, so the first load shows the spinner instead of
    // an empty library.
    if (state.items.isEmpty() && !state.loadingItems) item { Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(if (state.lifecycle=="trashed") "最近删除是空的" else "没有找到符合条件的收藏", color=Ink, fontSize=20.sp); Spacer(Modifier.height(7.dp)); Text(if (state.lifecycle=="trashed") "移入最近删除的内容会在这里保留 30 天。" else "可以调整搜索或筛选；也可以从小助手、浏览器或手机分享收进来。", color=Muted) } }
    // Keyed by item id, so rows keep their state and position when pages are appended or items
    // move.
    items(
        items = state.items,
        key = { it.id },
    ) { item ->
        LibraryRow(item, state.api, state.thumbnailRefresh, state.sourceFormLabel(item), selected = state.selected?.id == item.id, loading = state.pendingSelectionId == item.id, compact, imageFilter = state.filter == "image") { state.open(item) }
    }
    // Tapping the error text retries the page through more().
    if (state.moreError != null) item(key="page-retry") { TextButton(onClick={ state.more() }, Modifier.fillMaxWidth()) { Text(state.moreError ?: "", color=Muted) } }
    // Hidden during a pull refresh, when the pull indicator already shows progress.
    if (state.loadingItems && !state.refreshingItems) item { Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement=Arrangement.Center){ CircularProgressIndicator(Modifier.size(22.dp), strokeWidth=2.dp, color=Accent) } }
    // 96 dp of space lets the last row scroll clear of the 48 dp add button and its 16 dp padding.
    item { Spacer(Modifier.fillMaxWidth().height(96.dp)) }
}

// Hands the library header its search actions and one chip per key→label type pair.
@Composable
private fun libraryListHeader(
    searchExpanded: MutableState<Boolean>,
    searchDraft: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    state: AppState,
    searchFocus: FocusRequester,
    onAccount: () -> Unit,
    requestSearchFocus: MutableState<Boolean>,
    typeListState: LazyListState,
    showFilters: MutableState<Boolean>,
    types: List<Pair<String, String>>,
    extraFilters: Int,
    scope: LazyItemScope,
) = scope.libraryHeaderItem(
    searchExpanded = searchExpanded,
    searchDraft = searchDraft,
    state = state,
    searchFocus = searchFocus,
    onAccount = onAccount,
    requestSearchFocus = requestSearchFocus,
    typeListState = typeListState,
    showFilters = showFilters,
    types = types,
    extraFilters = extraFilters,
    onCloseSearch = { closeSearch(focusManager, keyboard, state, searchDraft, searchExpanded) },
    onSubmitSearch = { submitSearch(state, focusManager, keyboard, searchDraft) },
    onClearSearch = { clearSearch(state, searchFocus, searchDraft) },
    typeItem = { (key, label) -> TypeChip(label, state.filter == key) { state.chooseFilter(key) } },
)

// The chosen type is filled with Accent; the others stay Pale.
@Composable
private fun TypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(5.dp),
        color = if (selected) Accent else Pale,
    ) {
        Text(
            label,
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (selected) Color.White else Ink,
            fontSize = 14.sp,
        )
    }
}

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
 * Same steps as submitSearch, written as an extension so it can be called from a KeyboardActions
 * lambda.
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
    if (state.query.isNotEmpty()) {
        state.search("")
    }
    searchFocus.requestFocus()
}

/**
 * Highlights the label when readFilter equals its key, so the current reading status shows in
 * Accent.
 */
@Composable
private fun RowScope.filterChipLabel(
    label: String,
    state: AppState,
    key: String,
) {
    Text(
        label,
        color = if (state.readFilter == key) Accent else Muted,
    )
}

/**
 * Shared dialog frame; content is placed in a padded Column, so callers can emit their lines
 * directly.
 */
@Composable
private fun SimpleDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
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
