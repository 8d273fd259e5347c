/*
 * Builds the small circuit indicators used in lists and detail screens. Each function first clears
 * the container, then adds one view per circuit in list order, coloured through
 * mapCircuitColorToDisplayColor. Because old children are removed first, both can be called again
 * on a recycled or rebound container.
 */
package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.material.chip.Chip

import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.view.pixelsFromDeviceIndependentPixels

/**
 * Replaces the children of root with one chip per circuit: the circuit's name, white on its colour.
 */
fun populateCircuitChips(root: ViewGroup, circuits: List<CircuitDetails>) {
    root.removeAllViews()
    for (circuit in circuits) {
        // The mapped colour is appended after '#', so it must be hex digits without the sign;
        // otherwise Color.parseColor throws IllegalArgumentException.
        val color = Color.parseColor("#" + mapCircuitColorToDisplayColor(circuit.color))
        val chip = Chip(root.context)
        chip.text = circuit.name
        // Chips only label circuits, so taps are not taken.
        chip.isClickable = false
        chip.setTextColor(Color.WHITE)
        chip.chipBackgroundColor = ColorStateList.valueOf(color)
        root.addView(chip)
    }
}

/**
 * Replaces the children of root with one small filled circle per circuit, in the circuit's colour.
 */
fun populateCircuitChipCircles(root: ViewGroup, circuits: List<CircuitDetails>) {
    root.removeAllViews()
    // These are a 10 dp diameter and 2 dp side margins, converted once for the whole row; toInt
    // drops any fraction of a pixel.
    val size = pixelsFromDeviceIndependentPixels(root.context, 10f).toInt()
    val margin = pixelsFromDeviceIndependentPixels(root.context, 2f).toInt()
    for (circuit in circuits) {
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(Color.parseColor("#" + mapCircuitColorToDisplayColor(circuit.color)))
        val view = View(root.context)
        view.background = circle
        // Equal width and height keep the oval a circle, and the margins are horizontal only, so
        // the circles sit spaced in a row.
        val params = LinearLayout.LayoutParams(size, size)
        params.setMargins(margin, 0, margin, 0)
        root.addView(view, params)
    }
}
