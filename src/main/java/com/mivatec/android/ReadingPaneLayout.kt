package com.mivatec.android

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Library on the left, detail on the right once wide; a single full-bleed pane
 * on compact widths. In reading focus the library column animates shut to zero
 * width while the library itself keeps laying out at [listWidth]; it is told
 * whether it is visible through its Boolean argument (`!focused`).
 */
@Composable
internal fun ReadingPaneLayout(
    wide: Boolean,
    hasSelection: Boolean,
    collapsed: Boolean,
    listWidth: Dp,
    library: @Composable (Modifier, Boolean) -> Unit,
    detail: @Composable (Modifier) -> Unit,
) {
    val focused = readingFocusActive(wide, hasSelection, collapsed)
    // Runs over 240ms toward zero in reading focus and back to listWidth otherwise.
    val animatedListWidth by animateDpAsState(
        targetValue = if (focused) 0.dp else listWidth,
        animationSpec = tween(240, easing = FastOutSlowInEasing),
        label = "reading-sidebar-width",
    )

    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // On compact widths only one pane shows: the library without a selection, the detail with
        // one.
        val showLibrary = wide || !hasSelection
        if (showLibrary) {
            // Reading focus hides the library from accessibility right away, even while its column
            // is still animating shut.
            Box(
                (if (wide) Modifier.width(animatedListWidth).fillMaxHeight().clipToBounds() else Modifier.fillMaxSize())
                    .then(if (focused) Modifier.clearAndSetSemantics {} else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Unbounded wrapContentWidth keeps the library at full listWidth while its column
                // narrows, so it slides out of the clip instead of reflowing at every frame.
                library(
                    if (wide) Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(listWidth).fillMaxHeight()
                    else Modifier.fillMaxSize(),
                    !focused,
                )
            }
        }
        val showDetail = wide || hasSelection
        if (showDetail) {
            // Divider between the panes; collapses to zero width in reading focus.
            if (wide) {
                // Unlike the library column, the divider snaps to zero width in focus rather than
                // animating.
                Box(
                    Modifier
                        .width(if (focused) 0.dp else 1.dp)
                        .fillMaxHeight()
                        .background(Rule),
                )
            }
            // weight(1f) gives the detail whatever width the library column and divider leave, so
            // it grows as that column shrinks.
            detail((if (wide) Modifier.weight(1f).fillMaxHeight().clipToBounds() else Modifier.fillMaxSize()))
        }
    }
}
