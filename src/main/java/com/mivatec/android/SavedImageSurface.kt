/*
 * Shows one image file in a custom View, fitted to its bounds and optionally zoomed and panned.
 * show() cancels any earlier load, decodes the file on the IO dispatcher and swaps the result in
 * on the main thread, or calls onFailure if decoding fails. onDraw scales the image by the fit
 * scale times zoom and offsets it from the view centre by the pan. The two gesture detectors
 * change zoom and pan only while interactive, and clampPan runs after every change of zoom, pan,
 * image or size. release() ends the scope and drops the image.
 */
package com.mivatec.android

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one saved image fitted to the view. While interactive, two fingers zoom up to 6x around
 * their focus and one finger moves the zoomed image; a tap is reported either way.
 */
class SavedImageSurface(context: Context) : View(context) {
    /**
     * Coroutines launched here resume on the main thread, so replace() and the callbacks run on
     * the UI thread.
     */
    private val scope = MainScope()
    private var loading: Job? = null
    private var image: Drawable? = null
    private var file: File? = null
    private var animated = false
    private var interactive = false
    private var onTap: () -> Unit = {}
    private var onFailure: () -> Unit = {}
    /**
     * Multiplies the fit scale and stays within 1..6; panX and panY offset the image centre from
     * the view centre in view pixels.
     */
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (!interactive) return false
            // At zoom 5 with scaleFactor 1.5, the product 7.5 is capped at 6, so factor becomes
            // 1.2.
            val next = (zoom * detector.scaleFactor).coerceIn(1f, 6f)
            // The point under the fingers stays under them while the scale changes.
            val factor = next / zoom
            // The focus is measured from the view centre because the pan is measured from there
            // too.
            val focusX = detector.focusX - width / 2f
            val focusY = detector.focusY - height / 2f
            // With panX 0, focusX 100 and factor 2, panX becomes -100, so the image point under
            // the focus stays under it.
            panX = (panX - focusX) * factor + focusX
            panY = (panY - focusY) * factor + focusY
            zoom = next
            clampPan(); invalidate()
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = performClick()

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // At zoom 1 the fitted image never overflows, so scrolls are left unconsumed.
            if (!interactive || zoom <= 1f) return false
            // The distance is the old position minus the new one, so subtracting it moves the
            // image with the finger.
            panX -= distanceX; panY -= distanceY
            clampPan(); invalidate()
            return true
        }
    })

    fun setInteractive(value: Boolean) {
        interactive = value
        // Leaving interactive mode returns the image to its fitted, centred state.
        if (!value) { zoom = 1f; panX = 0f; panY = 0f; invalidate() }
    }

    fun setOnTap(action: () -> Unit) { onTap = action }

    fun setOnFailure(action: () -> Unit) { onFailure = action }

    /**
     * Each composition calls this again, so the same file is not decoded twice. The previous image
     * stays on screen until the next one is decoded.
     */
    fun show(file: File, animated: Boolean) {
        if (file == this.file && animated == this.animated) return
        this.file = file; this.animated = animated
        // Otherwise a slow earlier decode could finish later and replace the newer image.
        loading?.cancel()
        loading = scope.launch {
            val decoded = try {
                withContext(Dispatchers.IO) { decode(file) }
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }
            if (decoded == null) { onFailure(); return@launch }
            replace(decoded)
            if (animated) (decoded as? Animatable)?.start()
        }
    }

    fun release() {
        scope.cancel()
        replace(null)
        file = null
    }

    private fun replace(next: Drawable?) {
        // Detaching the old drawable stops its animation from invalidating this view.
        image?.let { (it as? Animatable)?.stop(); it.callback = null }
        image = next?.apply { callback = this@SavedImageSurface }
        clampPan(); invalidate()
    }

    // Keeps the longest side within 4096 px; larger originals are decoded at a power-of-two sample.
    private fun sampleFor(width: Int, height: Int): Int {
        var sample = 1
        // For 10000x3000, sample 2 still leaves 5000 px, so the loop stops at 4 (2500x750).
        while (width / sample > 4096 || height / sample > 4096) sample *= 2
        return sample
    }

    private fun decode(file: File): Drawable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
            decoder.setTargetSampleSize(sampleFor(info.size.width, info.size.height))
            // Software pixels also draw on canvases without hardware acceleration.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // This first pass reads only the dimensions, which sampleFor needs before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = sampleFor(bounds.outWidth, bounds.outHeight) }
        BitmapFactory.decodeFile(file.path, options)?.let { BitmapDrawable(resources, it) }
    }

    // The scale that fits the whole image into the view, before any zoom.
    private fun fitScale(picture: Drawable): Float {
        val w = picture.intrinsicWidth; val h = picture.intrinsicHeight
        if (w <= 0 || h <= 0 || width == 0 || height == 0) return 1f
        // A 2160x1080 image in a 1080x1920 view gets min(0.5, 1.78) = 0.5.
        return minOf(width / w.toFloat(), height / h.toFloat())
    }

    // A zoomed image may move only until its edge reaches the view's edge.
    private fun clampPan() {
        val picture = image
        if (picture == null) { panX = 0f; panY = 0f; return }
        val scale = fitScale(picture) * zoom
        // Half the overflow: a 2160 px scaled width in a 1080 px view allows 540 px each way, and
        // a smaller image allows none.
        val limitX = ((picture.intrinsicWidth * scale - width) / 2f).coerceAtLeast(0f)
        val limitY = ((picture.intrinsicHeight * scale - height) / 2f).coerceAtLeast(0f)
        panX = panX.coerceIn(-limitX, limitX); panY = panY.coerceIn(-limitY, limitY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size changes the fit scale and so the limits of the pan.
        clampPan()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = image ?: return
        val w = picture.intrinsicWidth; val h = picture.intrinsicHeight
        if (w <= 0 || h <= 0) return
        val scale = fitScale(picture) * zoom
        canvas.save()
        // The transforms run in reverse order: the image centre moves to the origin, is scaled,
        // then lands at the view centre plus the pan.
        canvas.translate(width / 2f + panX, height / 2f + panY)
        canvas.scale(scale, scale)
        canvas.translate(-w / 2f, -h / 2f)
        picture.setBounds(0, 0, w, h)
        picture.draw(canvas)
        canvas.restore()
    }

    /**
     * Invalidations from the drawable are honoured only while it is the current image.
     */
    override fun verifyDrawable(who: Drawable): Boolean = who === image || super.verifyDrawable(who)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, and returning true keeps the rest of each gesture coming
        // to this view.
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        onTap()
        return true
    }
}
