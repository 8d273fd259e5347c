package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.lifecycle.Lifecycle

private val timerHandler = Handler(Looper.getMainLooper())

/**
 * Moves on to the next climb every [interval] seconds, as a swipe to the left does. Picking again
 * replaces the running timer; it stops once the climb view is no longer started.
 */
fun Climb2Fragment.onTimerIntervalPicked(interval: Int) {
    timerHandler.removeCallbacksAndMessages(this)
    val owner = viewLifecycleOwner
    val fragment = this
    val tick = object : Runnable {
        override fun run() {
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            onSwipeLeft()
            HandlerCompat.postDelayed(timerHandler, this, fragment, interval * 1000L)
        }
    }
    HandlerCompat.postDelayed(timerHandler, tick, fragment, interval * 1000L)
}
