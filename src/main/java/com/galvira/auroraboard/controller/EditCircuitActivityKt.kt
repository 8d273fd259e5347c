package com.galvira.auroraboard.controller

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space

internal const val MENU_SAVE = 1
internal const val EXTRA_TITLE_RES = "com.galvira.kilterboard.titleRes"
internal const val EXTRA_CIRCUIT = "com.galvira.kilterboard.label"

/**
 * Six hex digits without '#'. The activity adds it after mapping for display.
 */
internal val stdColors =
    listOf(
        "808080", // gray
        "FF0000", // red
        "FF8000", // orange
        "00CC00", // green [dark]
        "0000FF", // blue
        "8000FF", // violet
        "FF00FF" // magenta
    )

/**
 * Zero width and weight 1, so these spaces split the row's leftover width equally.
 */
internal fun flexibleHorizontalSpace(context: Context) = Space(context).also {
    it.layoutParams =
        LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        )
}
