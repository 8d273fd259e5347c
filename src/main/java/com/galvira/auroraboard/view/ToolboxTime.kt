/*
 * A text view set to a small monospaced font aligned to the end edge, so that its characters keep
 * equal widths.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

internal class ToolboxTime(context: Context) : AppCompatTextView(context) {
    init {
        typeface = Typeface.MONOSPACE
        textSize = 12f
        gravity = Gravity.END
    }
}
