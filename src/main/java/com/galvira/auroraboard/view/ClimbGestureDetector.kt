/*
 * Turns the raw MotionEvent stream into OnClimbGestureListener callbacks. It reports a tap when a
 * one-finger touch ends without leaving the touch-slop circle, and pan/zoom updates while fingers
 * move. It reports a left or right swipe when a gesture that never had a second finger ends fast
 * enough horizontally. The caller must pass every event of a gesture to onTouchEvent in order,
 * because the down focus, the last reported focus and span, and the tap and multi-pointer flags
 * carry between calls. A VelocityTracker is obtained lazily and recycled on ACTION_UP or
 * ACTION_CANCEL, so each gesture starts with a fresh one.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Simplified gesture detector reporting taps, pan/zoom moves and horizontal swipes.
 */
class ClimbGestureDetector(
    context: Context,
    private val onClimbGestureListener: OnClimbGestureListener
) {

    /**
     * Null between gestures; onTouchEvent obtains it and cleanUp recycles and clears it.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Focus where the current set of pointers went down; moves are measured against it to decide
     * when a tap becomes a pan.
     */
    private var downFocusX = 0.0f
    private var downFocusY = 0.0f
    /**
     * Focus and span at the last report or the last pointer change; scroll deltas and the scale
     * factor are relative to these.
     */
    private var lastFocusX = 0.0f
    private var lastFocusY = 0.0f

    private var lastSpan = 0.0f

    /**
     * True from ACTION_DOWN until a second pointer lands or the focus moves past touch slop; only
     * then does ACTION_UP report a tap.
     */
    private var alwaysInTapRegion = false
    /**
     * Stays set once a second pointer has landed, so lifting back to one finger can never end in a
     * swipe.
     */
    private var multiPointer = false

    /**
     * Kept squared so the move check compares squared distances with no square root.
     */
    private val touchSlopSquare: Int
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int
    private val spanSlop: Int
    private val minSpan: Int

    init {
        val configuration = ViewConfiguration.get(context)
        val touchSlop = configuration.scaledTouchSlop
        touchSlopSquare = touchSlop * touchSlop
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity
        spanSlop = touchSlop * 2
        val resources = Resources.getSystem()
        minSpan =
            resources.getIdentifier("config_minScallingSpan", "int", "android")
    }

    /**
     * Returns true for ACTION_DOWN, and otherwise whatever the invoked listener callback returned,
     * or false when nothing was reported.
     */
    fun onTouchEvent(event: MotionEvent?): Boolean {
        Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> BEGIN")
        if (null == event) {
            Log.d(
                "<AuroraBoard>",
                "<touch><ClimbGestureDetector><onTouchEvent> END The event is null. Bailing out. Returning false."
            )
            return false
        }

        if (null == velocityTracker) {
            Log.d(
                "<AuroraBoard>",
                "<touch><ClimbGestureDetector><onTouchEvent> The velocityTracker is null. Attempt to obtain."
            )
            velocityTracker = VelocityTracker.obtain()
        }

        if (null == velocityTracker) {
            Log.d(
                "<AuroraBoard>",
                "<touch><ClimbGestureDetector><onTouchEvent> END The velocityTracker is still null. Bailing out. Returning false."
            )
            return false
        }

        velocityTracker!!.addMovement(event)
        val action = event.actionMasked
        val pointerUp = action == MotionEvent.ACTION_POINTER_UP
        // On ACTION_POINTER_UP the lifting pointer is still in the event; it is skipped so focus
        // and span describe only the pointers that remain, while -1 matches no index.
        val skipIndex = if (pointerUp) event.actionIndex else -1

        // Determine focal point
        var sumX = 0f
        var sumY = 0f
        val count = event.pointerCount
        val lastIndex = count - 1
        var index = 0
        while (index <= lastIndex) {
            if (skipIndex == index) {
                index++
                continue
            }
            sumX += event.getX(index)
            sumY += event.getY(index)
            index++
        }
        // Example: pointers at x 0, 10 and 20 with the one at 20 lifting give sumX 10 and div 2,
        // so focusX is 5.
        val div = if (pointerUp) count - 1 else count
        val focusX = sumX / div
        val focusY = sumY / div
        var devSumX = 0.0f
        var devSumY = 0.0f
        index = 0
        while (index <= lastIndex) {
            if (skipIndex == index) {
                index++
                continue
            }
            devSumX += abs(event.getX(index) - focusX)
            devSumY += abs(event.getY(index) - focusY)
            index++
        }
        val devX = devSumX / div
        val devY = devSumY / div
        val spanX = devX * 2
        val spanY = devY * 2
        // Average distance from the focus, doubled per axis and joined by hypot. Two pointers at
        // (0,0) and (30,40) give focus (15,20), spans 30 and 40, and span 50, their distance
        // apart. A single pointer always gives 0.
        val span = hypot(spanX.toDouble(), spanY.toDouble()).toFloat()
        // Re-anchoring on every pointer change makes the next ACTION_MOVE measure from the new
        // pointer set rather than report the jump in focus as a scroll or scale.
        val initialDown =
            action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
        if (initialDown) {
            downFocusX = focusX
            lastFocusX = focusX
            downFocusY = focusY
            lastFocusY = focusY
            lastSpan = span
        }
        var handled = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_DOWN")
                alwaysInTapRegion = true
                multiPointer = false
                handled = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                Log.d(
                    "<AuroraBoard>",
                    "<touch><ClimbGestureDetector><onTouchEvent> ACTION_POINTER_DOWN"
                )
                alwaysInTapRegion = false
                multiPointer = true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                Log.d(
                    "<AuroraBoard>",
                    "<touch><ClimbGestureDetector><onTouchEvent> ACTION_POINTER_UP"
                )
                // Units of 1000 give pixels per second, capped at the maximum fling velocity.
                velocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                val upIndex = event.actionIndex
                val id1 = event.getPointerId(upIndex)
                val vX = velocityTracker!!.getXVelocity(id1)
                val vY = velocityTracker!!.getYVelocity(id1)

                // Clear the velocities if a remaining pointer moves against the lifted one
                index = 0
                while (index <= lastIndex) {
                    if (index == upIndex) {
                        index++
                        continue
                    }
                    val id2 = event.getPointerId(index)
                    // A negative dot product means the velocities point more than 90 degrees
                    // apart; (100,0) against (-50,10) gives -5000. Clearing drops the tracker's
                    // history for all pointers.
                    if (vX * velocityTracker!!.getXVelocity(id2) + vY * velocityTracker!!.getYVelocity(
                            id2
                        ) < 0
                    ) {
                        velocityTracker!!.clear()
                        break
                    }
                    index++
                }
            }
            MotionEvent.ACTION_UP -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_UP")
                if (alwaysInTapRegion) {
                    handled = onClimbGestureListener.onSingleTapUp(focusX, focusY)
                } else if (!multiPointer) {
                    // it was a left or right fling
                    Log.d("<AuroraBoard>", "<touch> Was it a left or right fling?")
                    // At ACTION_UP only one pointer remains, so index 0 is the finger that lifted.
                    val point0 = event.getPointerId(0)
                    velocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    val velocityX = velocityTracker!!.getXVelocity(point0)

                    // Example with a minimum of 50: 120 swipes right, -120 passes only the
                    // absolute test and swipes left, and 30 reports nothing.
                    handled = if (velocityX > minFlingVelocity) {
                        onClimbGestureListener.onSwipeRight()
                    } else if (abs(velocityX) > minFlingVelocity) {
                        onClimbGestureListener.onSwipeLeft()
                    } else {
                        false
                    }
                }
                cleanUp()
            }
            MotionEvent.ACTION_CANCEL -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_CANCEL")
                cleanUp()
            }
            MotionEvent.ACTION_MOVE -> {
                Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> ACTION_MOVE")
                // Last minus current, so a finger moving 12 px right gives scrollX -12.
                val scrollX = lastFocusX - focusX
                val scrollY = lastFocusY - focusY
                var scaleFactor = 1.0f
                // Span grows from 100 to 120 gives 1.2; with one finger lastSpan is 0, so the
                // factor stays 1.
                if (lastSpan > 0) {
                    scaleFactor = span / lastSpan
                }
                if (alwaysInTapRegion) {
                    val deltaX = focusX - downFocusX
                    val deltaY = focusY - downFocusY
                    val distance = deltaX * deltaX + deltaY * deltaY
                    // The first report after leaving the slop circle covers the whole move since
                    // the down, because lastFocus still holds the down focus. The tap flag is then
                    // cleared for the rest of the gesture.
                    if (distance > touchSlopSquare) {
                        handled = onClimbGestureListener.onPanZoom(
                            focusX,
                            focusY,
                            scrollX,
                            scrollY,
                            scaleFactor
                        )
                        lastFocusX = focusX
                        lastFocusY = focusY
                        lastSpan = span
                        alwaysInTapRegion = false
                    }
                } else if (abs(scrollX) >= 1 || abs(scrollY) >= 1) {
                    handled = onClimbGestureListener.onPanZoom(focusX, focusY, scrollX, scrollY, scaleFactor)
                    lastFocusX = focusX
                    lastFocusY = focusY
                    lastSpan = span
                }
            }
        }
        Log.d("<AuroraBoard>", "<touch><ClimbGestureDetector><onTouchEvent> END Returning $handled.")
        return handled
    }

    /**
     * Returns the tracker to the system pool; the next onTouchEvent obtains a new one.
     */
    private fun cleanUp() {
        if (null != velocityTracker) {
            velocityTracker!!.recycle()
        }
        velocityTracker = null
    }
}
