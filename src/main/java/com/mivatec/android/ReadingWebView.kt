package com.mivatec.android

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import kotlin.math.max

/**
 * Makes reading width changes transparent to the reader: anchor the current
 * scroll position against the previous width and restore it once the width
 * has settled (debounced). Scroll direction from the user's drags is reported
 * through [onUserScrollDirection].
 */
@SuppressLint("ViewConstructor")
internal class ReadingWebView(context: Context) : WebView(context) {

    var onUserScrollDirection: ((Boolean) -> Unit)? = null

    /**
     * Takes the larger of 24dp and twice the system slop; at density 2.75 with an 8dp slop that is
     * max(66, 44) = 66px.
     */
    private val scrollGesture = ReaderScrollGesture(
        thresholdPx = max(
            resources.displayMetrics.density * 24f,
            ViewConfiguration.get(context).scaledTouchSlop * 2f,
        ),
    )

    /**
     * Access-ordered map keyed by width; beyond four widths the least recently used anchor is
     * dropped.
     */
    private val positions = object : LinkedHashMap<Int, Pair<Int, Int>>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Pair<Int, Int>>): Boolean {
            return size > 4
        }
    }

    private var resizing = false

    private val settleResize = Runnable {
        // Scroll is restored only when the settled width already has an anchor, such as a return
        // to an earlier width.
        positions[width]?.let { (x, y) -> scrollTo(x, y) }
        resizing = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Ignores the first layout (oldw 0) and height-only changes.
        if (w > 0 && oldw > 0 && w != oldw) {
            // Only the width before a burst is anchored. For 800→700→600, 800 keeps its position,
            // and the in-between widths do not overwrite it.
            if (!resizing) positions[oldw] = scrollX to scrollY
            resizing = true
            removeCallbacks(settleResize)
            // Restore only after the width has stayed unchanged for 300ms.
            postDelayed(settleResize, 300L)
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch drops the anchors so a later restore cannot undo the reader's own
                // scrolling.
                positions.clear()
                scrollGesture.begin(event.rawX, event.rawY)
            }
            MotionEvent.ACTION_MOVE -> {
                // Pinches and other multi-finger moves report no direction.
                if (event.pointerCount != 1) {
                    scrollGesture.reset()
                } else {
                    scrollGesture.move(event.rawX, event.rawY)?.let { up ->
                        onUserScrollDirection?.invoke(up)
                    }
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP,
            -> scrollGesture.reset()
        }
        // The WebView always gets the event, so its own scrolling and links still work.
        return super.onTouchEvent(event)
    }

    /**
     * Drops the saved resize anchors, any pending restore and the current
     * gesture state.
     */
    fun resetResizeAnchors() {
        removeCallbacks(settleResize)
        positions.clear()
        resizing = false
        scrollGesture.reset()
    }

    override fun onDetachedFromWindow() {
        resetResizeAnchors()
        super.onDetachedFromWindow()
    }
}
