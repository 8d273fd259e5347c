/*
 * Labels chart bars with their value rounded to a whole number, so 12.6 shows as "13".
 */
package com.galvira.auroraboard.controller

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

class DigitValueFormatter: ValueFormatter() {

    override fun getBarLabel(barEntry: BarEntry?): String {
        return when (barEntry) {
            // A missing entry gets an empty label.
            null -> { "" }
            // Return values rounded to integer
            else -> { String.format("%.0f", barEntry.y) }
        }
    }

}
