/*
 * Shows a note editor over the reader, either as a custom animated bottom panel when wide is true
 * or as a Material modal bottom sheet otherwise, with the same field column in both. The caller
 * owns the text: edits go out through onDraft and come back as draft. Saving passes draft to
 * onSave along with a completion callback. Success closes the editor, and failure keeps it open
 * with an error line. Every close path runs through dismiss, which does nothing while a save is
 * pending.
 */
package com.mivatec.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderNoteEditor(
    wide: Boolean,
    draft: String,
    onDraft: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, (Boolean) -> Unit) -> Unit
) {
    // saving is true from the save tap until onSave calls back; while it is true, the field and
    // both buttons are disabled and every dismiss is blocked.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // closing is only set in wide mode; it starts the panel's exit animation and then the delayed
    // onDismiss below.
    var closing by remember { mutableStateOf(false) }
    // The lambda reads saving when it is called, not when it is remembered, so a pending save
    // still blocks it; in wide mode it defers onDismiss until the exit animation has played.
    val dismiss = remember(wide, onDismiss) {
        { if (!saving) if (wide) closing = true else onDismiss() }
    }
    // Let the wide panel's exit animation finish before dismissing.
    LaunchedEffect(closing) {
        if (closing) {
            // Matches the 180 ms slide-out, so onDismiss runs after the panel has left the screen.
            delay(180)
            onDismiss()
        }
    }
    // Back presses go through dismiss, so they are ignored while saving.
    BackHandler { dismiss() }
    val fields: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("我的备注", Modifier.weight(1f), color=Ink, fontSize=20.sp)
                TextButton(dismiss, enabled = !saving, content = { Text("关闭") })
            }
            OutlinedTextField(
                value=draft, onValueChange={ error=false; onDraft(it) }, modifier=Modifier.fillMaxWidth()
                    .semantics { contentDescription="备注正文" }, enabled=!saving,
                label={ Text("备注只属于你") }, maxLines=8, minLines=3
            )
            if (error) {
                Text("暂时未能保存，你的文字仍在这里，请重试。", Modifier.padding(top=10.dp),
                    color=Color(0xFF9E4339), fontSize=13.sp)
            }
            // saving is reset before dismiss is called, because dismiss does nothing while saving
            // is true; on failure the draft stays in place and the error line shows.
            TextButton({ if(!saving){ saving=true; error=false; onSave(draft){ ok->
                saving=false; if(ok) dismiss() else error=true } } },
                Modifier.align(Alignment.End), enabled=!saving) { Text(if(saving) "保存中…" else "保存备注") }
        }
    }
    if (wide) {
        var entered by remember { mutableStateOf(false) }
        // entered starts false and turns true after the first composition, so AnimatedVisibility
        // sees a change and plays the enter animation instead of appearing at once.
        LaunchedEffect(Unit) { entered = true }
        BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
        // A full-screen dimmed scrim sits behind the panel; tapping it dismisses.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha=.12f)).clickable(onClickLabel="收起备注", onClick=dismiss))
        AnimatedVisibility(entered && !closing, Modifier.align(Alignment.BottomCenter),
            enter=slideInVertically(tween(180)){it}+fadeIn(tween(140), .0f),
            exit=slideOutVertically(tween(180)){it}+fadeOut(tween(120), .0f)) {
            // The panel is at most 560 dp wide and at most 85% of the available height, for
            // example 680 dp in an 800 dp tall box.
            Surface(Modifier.widthIn(max=560.dp).fillMaxWidth().heightIn(max=maxHeight*.85f)
                .semantics{contentDescription="阅读区域备注面板"},
                RoundedCornerShape(topStart=6.dp, topEnd=6.dp), Color(0xFFFCFBF7), shadowElevation=4.dp) {
                fields()
            }
        }
        }
    } else {
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded=true,
            confirmValueChange={ target -> !saving || target != SheetValue.Hidden }
        )
        ModalBottomSheet(onDismissRequest=dismiss, sheetState=sheetState,
            shape=RoundedCornerShape(topStart=6.dp, topEnd=6.dp), containerColor=Color(0xFFFCFBF7)) {
            // IME insets lift the whole editor content.
            Box(Modifier.imePadding()) { fields() }
        }
    }
}
