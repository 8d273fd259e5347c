/*
 * Records how the wall bitmap sits in the view, as ClimbView.getGeometry computes it: an
 * aspect-fit factor and centering shifts, then the user's pan and zoom on top.
 */
package com.galvira.auroraboard.view

internal class Geometry(
    val viewWidth: Float,
    val viewHeight: Float,
    val bitmapWidth: Float,
    val bitmapHeight: Float,
    val scaleFillWidthFactor: Float,
    val scaleFillHeightFactor: Float,
    val aspectFitFactor: Float,
    val aspectFitShiftLeft: Float,
    val aspectFitShiftTop: Float,
    val currScale: Float,
    val currWidth: Float,
    val currHeight: Float,
    val currLeft: Float,
    val currTop: Float
)
