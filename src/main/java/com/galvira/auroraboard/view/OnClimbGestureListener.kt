/*
 * Gesture callbacks that ClimbView implements; pan and zoom arrive together as a focus point, an
 * offset and a zoom factor.
 */
package com.galvira.auroraboard.view

interface OnClimbGestureListener {
    fun onSwipeLeft(): Boolean
    fun onSwipeRight(): Boolean
    fun onSingleTapUp(focusX: Float, focusY: Float): Boolean
    fun onPanZoom(focusX: Float, focusY: Float, panX: Float, panY: Float, zoom: Float): Boolean
}
