/*
 * Keeps a copy of a single-pointer ACTION_DOWN and drops it once the gesture leaves the view,
 * moves past touch slop, gains a pointer, or reaches the long-press timeout. On ACTION_UP, a copy
 * still held is replayed to the children together with the up event; every event is reported as
 * consumed either way.
 */
package com.obrivex.android.ads

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

// Swallows all touches and forwards a gesture to the children only once it completes as a plain tap.
class TapOnlyAdLayout(context: Context) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    private var pendingDown: MotionEvent? = null

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearPendingTap()
                if (event.pointerCount == 1) {
                    // A copy is needed because the framework may recycle the dispatched event
                    // after this call returns.
                    pendingDown = MotionEvent.obtain(event)
                }
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> pendingDown?.let { down ->
                for (index in 0 until event.historySize) {
                    if (outsideTap(event.getHistoricalX(index), event.getHistoricalY(index), down)) {
                        clearPendingTap()
                        return@let
                    }
                }
                if (outsideTap(event.x, event.y, down) ||
                    event.pointerCount != 1 ||
                    event.eventTime - down.eventTime >= ViewConfiguration.getLongPressTimeout()
                ) {
                    clearPendingTap()
                }
            }
            else -> clearPendingTap()
        }

        // Returning true for every event keeps the whole gesture routed to this layout, so it sees
        // the final UP.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true

        val down = pendingDown ?: return true
        pendingDown = null
        try {
            super.dispatchTouchEvent(down)
            super.dispatchTouchEvent(event)
        } finally {
            down.recycle()
        }
        return true
    }

    /**
     * Distance is compared squared. With a slop of 24px, a move of (15, 20) gives 625 > 576 and
     * cancels the tap.
     */
    private fun outsideTap(x: Float, y: Float, down: MotionEvent): Boolean {
        val deltaX = x - down.x
        val deltaY = y - down.y
        return x < 0f ||
            y < 0f ||
            x >= width ||
            y >= height ||
            deltaX * deltaX + deltaY * deltaY > slop * slop
    }

    /**
     * Requests to block interception are dropped, so parents can still intercept, for example to
     * scroll.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (!disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(false)
        }
    }

    /**
     * Recycles any held down event so the copy is not kept after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        clearPendingTap()
        super.onDetachedFromWindow()
    }

    private fun clearPendingTap() {
        pendingDown?.recycle()
        pendingDown = null
    }
}
