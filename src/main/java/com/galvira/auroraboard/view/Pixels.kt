/*
 * Converts dp to pixels with the context's display metrics, so 16 dp at density 2.0 gives 32 px.
 * The extension needs its own JvmName because both functions compile to the same static signature.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.TypedValue

fun pixelsFromDeviceIndependentPixels(context: Context, dip: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.resources.displayMetrics)

@JvmName("pixelsFromDeviceIndependentPixelsOf")
fun Context.pixelsFromDeviceIndependentPixels(dip: Float): Float = pixelsFromDeviceIndependentPixels(this, dip)
