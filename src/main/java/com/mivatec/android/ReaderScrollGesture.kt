/*
 * Turns touch positions into scroll-direction changes. begin starts a gesture, and move returns
 * true for upward travel, false for downward travel, or null when the direction does not change.
 * reset ends the gesture.
 */
package com.mivatec.android

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ReaderScrollGesture(private val thresholdPx: Float) {
    private enum class Axis { Pending, Vertical, Horizontal }

    private var active = false
    private var originX = 0f
    private var pivotY = 0f
    private var direction: Boolean? = null
    private var axis = Axis.Pending

    init {
        require(thresholdPx.isFinite() && thresholdPx > 0f)
    }

    fun begin(rawX: Float, rawY: Float) {
        reset()
        if (!rawX.isFinite() || !rawY.isFinite()) return
        active = true
        originX = rawX
        pivotY = rawY
    }

    fun move(rawX: Float, rawY: Float): Boolean? {
        if (!active || !rawX.isFinite() || !rawY.isFinite()) return null
        if (axis == Axis.Pending) {
            val deltaX = abs(rawX - originX)
            val deltaY = abs(rawY - pivotY)
            if (max(deltaX, deltaY) < thresholdPx) return null
            // The axis locks once either delta reaches the threshold, and equal deltas lock it as
            // horizontal. After a horizontal lock, every move returns null.
            axis = if (deltaY > deltaX) Axis.Vertical else Axis.Horizontal
        }
        if (axis != Axis.Vertical) return null

        when (direction) {
            // The pivot follows the furthest point reached in the current direction, so a reversal
            // is measured from that point. With a threshold of 10, moves of 100→85→70→82 return
            // true, null, false.
            true -> pivotY = min(pivotY, rawY)
            false -> pivotY = max(pivotY, rawY)
            null -> Unit
        }
        val travel = rawY - pivotY
        if (abs(travel) < thresholdPx) return null
        val next = travel < 0f
        if (next == direction) return null
        direction = next
        pivotY = rawY
        return next
    }

    fun reset() {
        active = false
        direction = null
        axis = Axis.Pending
    }
}
