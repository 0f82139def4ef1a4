package com.mivatec.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The reader page lives on the reader's own host, so ReaderWebViewClient serves its images and
// sees its links.
private const val READER_BASE_URL = "https://reader.mivatec.invalid/"

/**
 * The reading pane for state.selected. Link items show the reader or the original page, the other
 * kinds their own viewer; the toolbar above offers what can be done with the open item.
 */
@Composable
fun DetailScreen(state: AppState, modifier: Modifier, twoPane: Boolean, toggleLibrary: (() -> Unit)?, focused: Boolean) {
    val item = state.selected
    Box(modifier.background(Paper)) {
        // Keyed by id, so pages, sheets and the toolbar start fresh for every item, while an update
        // of the same item (read state, note) keeps them.
        if (item == null) EmptyDetail(state.pendingSelectionId != null)
        else key(item.id) { ItemDetail(state, item, twoPane, toggleLibrary, focused) }
    }
}

@Composable
private fun EmptyDetail(opening: Boolean) {
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        if (opening) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Accent, strokeWidth = 2.dp)
        } else {
            Image(painterResource(R.drawable.ic_mivatec), null, Modifier.size(36.dp))
            Spacer(Modifier.height(12.dp))
            Text("选择一条收藏开始阅读", color = Muted)
        }
    }
}

@Composable
private fun ItemDetail(state: AppState, item: LibraryItem, twoPane: Boolean, toggleLibrary: (() -> Unit)?, focused: Boolean) {
    val context = LocalContext.current
    var toolbarShown by remember { mutableStateOf(true) }
    var showAi by remember { mutableStateOf(false) }
    // Null while the note editor is closed; it opens with the saved note.
    var noteDraft by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var inAppUrl by remember { mutableStateOf<String?>(null) }
    var viewedImage by remember { mutableStateOf<String?>(null) }
    var sourceView by remember { mutableStateOf<WebView?>(null) }
    val openApp: (Uri) -> Unit = { uri -> openExternalApp(context, uri, state) }
    // The reader is shown only while one exists, whatever showReader says.
    val readerShown = item.kind == "link" && state.showReader && state.web?.reader != null

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 600.dp
        Column(Modifier.fillMaxSize()) {
            AnimatedVisibility(toolbarShown) {
                ReaderToolbar(
                    state, item, twoPane, toggleLibrary, focused, readerShown,
                    onCapture = {
                        // The page is taken from the original as it is shown now, once AppState has
                        // checked that a capture is wanted.
                        state.prepareManualPageCapture(item) {
                            sourceView?.let { captureRenderedSource(it, item, state, manual = true) }
                        }
                    },
                    onAi = { showAi = true },
                    onNote = { noteDraft = item.note },
                    onDelete = { confirmDelete = true },
                )
            }
            if (state.pendingSelectionId != null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Accent, trackColor = Pale)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (item.kind) {
                    "link" -> LinkPages(
                        state, item, readerShown,
                        mediaVisible = inAppUrl == null,
                        // Travel up means reading on, which hides the toolbar; travel down brings it back.
                        onScroll = { up -> toolbarShown = !up },
                        onImage = { viewedImage = it },
                        onWebLink = { inAppUrl = it.toString() },
                        onExternalAppLink = openApp,
                        onSourceView = { sourceView = it },
                    )
                    "image", "emoji" -> ItemBody(state, item) { SavedImageDetail(item, state.api) }
                    "voice", "video" -> ItemBody(state, item) { NativeAssetViewer(item, state) }
                    "file" -> FileDocumentViewer(item, state, Modifier.fillMaxSize())
                    // Text, contact and location items carry their content as text.
                    else -> ItemBody(state, item) {
                        Text(item.original.optString("text"), color = Ink, fontSize = 17.sp, lineHeight = 30.sp)
                    }
                }
                if (!toolbarShown) {
                    IconButton(onClick = { toolbarShown = true }, Modifier.align(Alignment.TopEnd)) {
                        Icon(painterResource(R.drawable.ic_reader_chevron), "显示工具栏", Modifier.size(20.dp), tint = Muted)
                    }
                }
            }
        }
        inAppUrl?.let { url -> key(url) { InAppPage(url, openApp) { inAppUrl = null } } }
        noteDraft?.let { draft ->
            ReaderNoteEditor(wide, draft, { noteDraft = it }, { noteDraft = null }) { note, done ->
                state.saveNote(item, note, done)
            }
        }
    }
    if (showAi) AiSummarySheet(item, state) { showAi = false }
    viewedImage?.let { id -> ReaderImageDialog(state, id) { viewedImage = null } }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton({ confirmDelete = false; state.permanentlyDelete(item) }) { Text("永久删除", color = Color(0xFF9E4339)) } },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("取消") } },
            title = { Text("永久删除这条收藏？") },
            text = { Text("永久删除后无法恢复。") },
            shape = RoundedCornerShape(7.dp),
        )
    }
}

@Composable
private fun ReaderToolbar(
    state: AppState,
    item: LibraryItem,
    twoPane: Boolean,
    toggleLibrary: (() -> Unit)?,
    focused: Boolean,
    readerShown: Boolean,
    onCapture: () -> Unit,
    onAi: () -> Unit,
    onNote: () -> Unit,
    onDelete: () -> Unit,
) {
    val web = state.web
    val active = item.lifecycle == "active"
    val link = item.kind == "link"
    val originalOnly = state.originalPreferred(item)
    var menu by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxWidth().background(Paper)) {
        // Labels are shown only while the labelled capture, note and AI buttons leave about 240dp
        // for the rest of the row; narrower panes get icons alone.
        val metrics = ReaderToolbarMetrics(maxWidth.value, saveWidth = 76f, noteWidth = 76f, aiWidth = 64f)
        val labelled = metrics.availableWidth - metrics.saveWidth - metrics.noteWidth - metrics.aiWidth >= 240f
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!twoPane) ToolbarButton(R.drawable.ic_arrow_back, null, "返回收藏列表", onClick = state::closeItem)
                toggleLibrary?.let {
                    ToolbarButton(R.drawable.ic_reader_sidebar, null, if (focused) "展开收藏列表" else "收起收藏列表", onClick = it)
                }
                Text(
                    librarySourceLabel(item.kind, item.url, state.sourceFormLabel(item)),
                    Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (link && readerShown) {
                    ToolbarButton(R.drawable.ic_reader_web, "原网页".takeIf { labelled }, "查看原网页", onClick = state::showOriginal)
                } else if (link && web?.reader != null && !originalOnly) {
                    ToolbarButton(R.drawable.ic_reader_book, "阅读版".takeIf { labelled }, "查看阅读版", onClick = state::showReading)
                }
                // Capture works on the original page as shown, so it is offered only there.
                if (link && active && !readerShown && !originalOnly) {
                    ToolbarButton(
                        R.drawable.ic_reader_capture, "采集".takeIf { labelled }, "采集当前网页",
                        enabled = state.capturingItemId != item.id, onClick = onCapture,
                    )
                }
                if (active) {
                    ToolbarButton(R.drawable.ic_reader_ai, "AI".takeIf { labelled }, "AI 整理", onClick = onAi)
                    ToolbarButton(R.drawable.ic_reader_note, "备注".takeIf { labelled }, "我的备注", onClick = onNote)
                }
                Box {
                    ToolbarButton(R.drawable.ic_reader_more, null, "更多操作") { menu = true }
                    DropdownMenu(menu, { menu = false }) {
                        // Every entry closes the menu before it acts.
                        @Composable
                        fun Entry(label: String, action: () -> Unit) =
                            DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
                        if (readerShown) {
                            Entry(checked(state.readerStyle == "book") + "书籍版式") { state.chooseReaderStyle("book") }
                            Entry(checked(state.readerStyle == "editorial") + "杂志版式") { state.chooseReaderStyle("editorial") }
                            // Text zoom moves in steps of 10 between 80% and 160%.
                            Entry("放大字号（${state.readerZoom}%）") { state.readerZoom = (state.readerZoom + 10).coerceAtMost(160) }
                            Entry("缩小字号（${state.readerZoom}%）") { state.readerZoom = (state.readerZoom - 10).coerceAtLeast(80) }
                            // Ratings belong to one reader version; the same rating again withdraws it.
                            if (web?.readerVersion != null) {
                                Entry(checked(web.readerFeedback == "up") + "👍 阅读版准确") { state.rateReader(item, "up") }
                                Entry(checked(web.readerFeedback == "down") + "👎 阅读版有误") { state.rateReader(item, "down") }
                            }
                        }
                        if (link && active && web?.canRetry == true) Entry("重新生成阅读版") { state.retryReader(item) }
                        if (link && active && web?.canUpgrade == true) Entry("更新阅读版") { state.upgradeReader(item) }
                        if (active && item.readState == "read") Entry("标为未读") { state.markRead(item, false) }
                        if (active && item.saveState != "ready") Entry("重新保存") { state.retrySave(item) }
                        if (active) {
                            Entry("移到最近删除") { state.trash(item) }
                        } else {
                            Entry("恢复收藏") { state.restore(item) }
                            Entry("永久删除", onDelete)
                        }
                    }
                }
            }
            HorizontalDivider(color = Rule)
        }
    }
}

private fun checked(on: Boolean) = if (on) "✓ " else ""

// The description sits on the icon, so the button is found by it whether or not a label shows.
@Composable
private fun ToolbarButton(icon: Int, label: String?, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    val tint = if (enabled) Ink else Muted.copy(alpha = 0.5f)
    if (label == null) {
        IconButton(onClick = onClick, enabled = enabled) { Icon(painterResource(icon), description, Modifier.size(20.dp), tint = tint) }
    } else {
        TextButton(onClick = onClick, enabled = enabled) {
            Icon(painterResource(icon), description, Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(5.dp))
            Text(label, color = tint, fontSize = 14.sp)
        }
    }
}

/**
 * The reader and the original page of a link item. Each page is built the first time it is shown
 * and then kept, hidden, so switching back finds it where it was; SourceMediaHost pauses the
 * original's media while it is hidden.
 */
@Composable
private fun LinkPages(
    state: AppState,
    item: LibraryItem,
    readerShown: Boolean,
    mediaVisible: Boolean,
    onScroll: (Boolean) -> Unit,
    onImage: (String) -> Unit,
    onWebLink: (Uri) -> Unit,
    onExternalAppLink: (Uri) -> Unit,
    onSourceView: (WebView?) -> Unit,
) {
    // Not state: it only grows during composition and is read right after.
    val opened = remember { mutableSetOf<Boolean>() }.apply { add(readerShown) }
    val web = state.web
    val reader = web?.reader
    Box(Modifier.fillMaxSize()) {
        if (true in opened && web != null && reader != null) {
            ReaderPage(state, item, web, reader, readerShown, onScroll, onImage, onWebLink, onExternalAppLink)
        }
        if (false in opened) SourcePage(state, item, !readerShown, mediaVisible, onScroll, onExternalAppLink, onSourceView)
    }
}

@Composable
private fun ReaderPage(
    state: AppState,
    item: LibraryItem,
    web: WebViewState,
    reader: JSONObject,
    visible: Boolean,
    onScroll: (Boolean) -> Unit,
    onImage: (String) -> Unit,
    onWebLink: (Uri) -> Unit,
    onExternalAppLink: (Uri) -> Unit,
) {
    // A new reader version or style reloads the page. Without a version every new reader object
    // counts as new content.
    val contentKey = "${item.id}:${web.readerVersion ?: System.identityHashCode(reader)}:${state.readerStyle}"
    // The page stays transparent until ReaderWebViewClient has put it back at its position.
    var revealed by remember { mutableStateOf<String?>(null) }
    AndroidView(
        factory = { context ->
            ReadingWebView(context).apply {
                // The reader's policy allows no scripts, and the page needs no files.
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                onUserScrollDirection = onScroll
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            view.settings.textZoom = state.readerZoom
            view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            view.alpha = if (revealed == contentKey) 1f else 0f
            if (view.tag != contentKey) {
                // The first load returns to the remembered position; a reload keeps the current one.
                val restoreY = if (view.tag == null) state.scrollPosition(item.id, "reader") else view.scrollY
                view.tag = contentKey
                view.webViewClient = ReaderWebViewClient(
                    Ref.BooleanRef(), contentKey, READER_BASE_URL, restoreY, SystemClock.elapsedRealtime(),
                    { revealed = contentKey }, state, onImage, onExternalAppLink, onWebLink,
                )
                // The base URL doubles as the history URL, so the finished page reports the URL
                // ReaderWebViewClient waits for.
                view.loadDataWithBaseURL(READER_BASE_URL, readerHtml(item.title, reader, state.readerStyle), "text/html", "utf-8", READER_BASE_URL)
            }
        },
        onRelease = { view ->
            state.saveScrollPosition(item.id, "reader", view.scrollY)
            view.destroy()
        },
    )
    if (visible && revealed != contentKey) PageLoading()
}

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
private fun SourcePage(
    state: AppState,
    item: LibraryItem,
    visible: Boolean,
    mediaVisible: Boolean,
    onScroll: (Boolean) -> Unit,
    onExternalAppLink: (Uri) -> Unit,
    onSourceView: (WebView?) -> Unit,
) {
    var view by remember { mutableStateOf<WebView?>(null) }
    var revealed by remember { mutableStateOf(false) }
    AndroidView(
        factory = { context ->
            ReadingWebView(context).apply {
                // SourceWebViewClient ignores callbacks for a view whose tag is not this item's id.
                tag = item.id
                // Site adapters and page capture run scripts in the page.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.userAgentString = sourcePageUserAgent(item.url, settings.userAgentString)
                onUserScrollDirection = onScroll
                val lastTapAt = Ref.LongRef()
                // Taps are timed, so an app link the page opens right after one counts as the
                // user's. The WebView still gets every event.
                setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_UP) lastTapAt.element = SystemClock.elapsedRealtime()
                    false
                }
                webViewClient = SourceWebViewClient(
                    navigationStartedAt = Ref.LongRef(),
                    item = item,
                    initialPositionRestored = Ref.BooleanRef(),
                    restoreY = state.scrollPosition(item.id, "original"),
                    state = state,
                    onVisible = { revealed = true },
                    historyReset = Ref.BooleanRef(),
                    lastTapAt = lastTapAt,
                    appActionTapAt = Ref.LongRef(),
                    blockAutoRedirectUntil = Ref.LongRef(),
                    onExternalAppLink = onExternalAppLink,
                )
                loadUrl(item.url)
                view = this
                onSourceView(this)
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { it.visibility = if (visible) View.VISIBLE else View.INVISIBLE },
        onRelease = { released ->
            state.saveScrollPosition(item.id, "original", released.scrollY)
            released.destroy()
        },
    )
    DisposableEffect(Unit) {
        SourceWebViewDisposer(state, item) {
            view = it
            onSourceView(it)
        }
    }
    SourceMediaHost(view, item.id, visible && mediaVisible)
    if (visible && !revealed) PageLoading()
}

@Composable
private fun PageLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = Accent, strokeWidth = 2.dp)
    }
}

/**
 * A web link tapped in the reader opens here, over the reading pane; back goes back within the
 * page first.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
private fun InAppPage(url: String, onExternalAppLink: (Uri) -> Unit, onClose: () -> Unit) {
    val page = remember { mutableStateOf<WebView?>(null) }
    val lastTapAt = remember { Ref.LongRef() }
    BackHandler {
        val view = page.value
        if (view != null && view.canGoBack()) view.goBack() else onClose()
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ToolbarButton(R.drawable.ic_arrow_back, null, "关闭网页", onClick = onClose)
            Text(Uri.parse(url).host.orEmpty(), Modifier.weight(1f), color = Muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider(color = Rule)
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    setOnTouchListener { _, event ->
                        if (event.actionMasked == MotionEvent.ACTION_UP) lastTapAt.element = SystemClock.elapsedRealtime()
                        false
                    }
                    webViewClient = ExternalLinkWebViewClient(lastTapAt, onExternalAppLink)
                    loadUrl(url)
                    page.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
    DisposableEffect(Unit) { InAppPageDisposer(page) }
}

// Shows the header of a non-link item above its viewer, with the note below.
@Composable
private fun ItemBody(state: AppState, item: LibraryItem, content: @Composable () -> Unit) {
    val label = librarySourceLabel(item.kind, item.url, state.sourceFormLabel(item))
    val time = if (item.time > 0) SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(item.time * 1000)) else ""
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 20.dp)) {
        Text(listOf(label, time).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 12.sp)
        if (item.title.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(item.title, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
        }
        Spacer(Modifier.height(18.dp))
        content()
        if (item.note.isNotBlank()) {
            Spacer(Modifier.height(24.dp))
            HorizontalDivider(color = Rule)
            Spacer(Modifier.height(14.dp))
            Text("我的备注", color = Muted, fontSize = 12.sp)
            Text(item.note, color = Ink, fontSize = 15.sp, lineHeight = 24.sp)
        }
        Spacer(Modifier.height(72.dp))
    }
}

// A reader image opened from the reader, fitted to the screen; a tap anywhere closes it.
@Composable
private fun ReaderImageDialog(state: AppState, id: String, onClose: () -> Unit) {
    var loaded by remember { mutableStateOf(false) }
    val image by produceState<Bitmap?>(null, id) {
        value = withContext(Dispatchers.IO) { loadThumbnailBitmap(state.api, id) }
        loaded = true
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Box(Modifier.fillMaxSize().clickable(onClickLabel = "关闭图片", onClick = onClose), contentAlignment = Alignment.Center) {
                image?.let { Image(it.asImageBitmap(), "文章配图", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                    ?: if (loaded) Text("这张配图暂时无法显示", color = Color.White)
                    else CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Hands an app link to another app. An intent: link keeps only its data and target package, so a
 * page cannot pick a component; a Toutiao content page goes to the Toutiao app. When no app takes
 * it, a notice says so.
 */
private fun openExternalApp(context: Context, uri: Uri, state: AppState) {
    val opened = runCatching {
        val intent = if (uri.scheme == "intent") {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                component = null
                selector = null
            }
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        if (canonicalToutiaoContentUrl(uri.toString()) != null) intent.setPackage("com.ss.android.article.news")
        context.startActivity(intent.addCategory(Intent.CATEGORY_BROWSABLE))
    }.isSuccess
    if (!opened) state.notice = "没有找到可以打开此链接的应用"
}
