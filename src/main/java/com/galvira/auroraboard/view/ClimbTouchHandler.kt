/*
 * Receives left and right swipes and a tap at an x, y position.
 */
package com.galvira.auroraboard.view

interface ClimbTouchHandler {

    fun onSwipeLeft()

    fun onSwipeRight()

    fun onTap(x: Float, y: Float)
}
