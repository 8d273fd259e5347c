/*
 * A RecyclerView that styles itself in code, with the same setup in each of its three
 * constructors. Each one turns on the vertical scrollbar, stops clipping children to the padding,
 * and adds equal top and bottom padding. It also fills its parent in both directions and paints
 * the listBackground colour. The XML-inflation constructors apply the same values after the
 * superclass has read the attributes, so these code settings win over matching XML ones.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R

class CircuitPickerView : RecyclerView {

    constructor(context: Context) : super(context) {
        isVerticalScrollBarEnabled = true
        clipToPadding = false
        // The 4.0f passes through pixelsFromDeviceIndependentPixels and is truncated by toInt, so
        // any fractional pixel is dropped. With clipToPadding off, rows scroll through this
        // padding instead of being cut off at its edge.
        val padding = pixelsFromDeviceIndependentPixels(context, 4.0f).toInt()
        setPadding(0, padding, 0, padding)
        // Set inside the constructor, so any params a parent assigns when the view is added later
        // replace these.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.listBackground))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isVerticalScrollBarEnabled = true
        clipToPadding = false
        val padding = pixelsFromDeviceIndependentPixels(context, 4.0f).toInt()
        setPadding(0, padding, 0, padding)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.listBackground))
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        isVerticalScrollBarEnabled = true
        clipToPadding = false
        val padding = pixelsFromDeviceIndependentPixels(context, 4.0f).toInt()
        setPadding(0, padding, 0, padding)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.listBackground))
    }

}
