package com.galvira.auroraboard.controller

import android.content.res.ColorStateList
import android.graphics.Color
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.chip.Chip

/**
 * Color based on circuit and user.
 */
fun setCircuitChipColors(circuitColor: String, circuitUserID: Int, chip: Chip, otherBackgroundColor: Int) {
    var backgroundColor = otherBackgroundColor

    // The color string is given without the leading '#'. Color.parseColor throws
    // IllegalArgumentException if it is not a valid hex color.
    val color = Color.parseColor("#$circuitColor")
    val textColor: Int
    val session = AllServices.readSession()
    // The signed-in user's own circuits get a filled chip with white text. Other circuits show the
    // color only in text and stroke.
    if (session != null && session.userId == circuitUserID) {
        backgroundColor = color
        textColor = Color.WHITE
    } else {
        textColor = color
    }
    chip.setTextColor(textColor)
    chip.setChipBackgroundColor(ColorStateList.valueOf(backgroundColor))
    chip.setChipStrokeColor(ColorStateList.valueOf(color))
}

/**
 * Holders
 */
private const val HOLDER_USER = 0
private const val HOLDER_CLIMB = 1
private const val HOLDER_CIRCUIT = 2
