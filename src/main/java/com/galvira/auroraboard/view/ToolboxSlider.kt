/*
 * Material slider preset for the toolbox: a continuous 0..1 range with no value label or halo, and
 * a single fixed color for the thumb and each part of the track.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider

internal class ToolboxSlider(context: Context) : Slider(context) {
    init {
        valueFrom = 0f
        valueTo = 1f
        // A step of 0 makes the value continuous, so Toolbox can store any fraction.
        stepSize = 0f
        setLabelBehavior(LabelFormatter.LABEL_GONE)
        haloRadius = 0
        // A single empty state set matches every state, so each color applies whether the slider
        // is enabled, pressed or idle.
        val thumbColor = ColorStateList(arrayOf<IntArray>(intArrayOf()), intArrayOf(ContextCompat.getColor(context, R.color.scrim_contrast)))
        val trackActiveColor = ColorStateList(arrayOf<IntArray>(intArrayOf()), intArrayOf(ContextCompat.getColor(context, R.color.scrim_contrast)))
        val trackInactiveColor = ColorStateList(arrayOf<IntArray>(intArrayOf()), intArrayOf(ContextCompat.getColor(context, R.color.scrim_contrast_less)))
        thumbTintList = thumbColor
        trackActiveTintList = trackActiveColor
        trackInactiveTintList = trackInactiveColor
    }
}
