/*
 * Icon button for the toolbox: it has no background, shows presses as half opacity, and tints its
 * icon with the strong or weak scrim color depending on whether it is enabled.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.galvira.auroraboard.R

internal class ToolboxButton(context: Context) : AppCompatImageButton(context) {
    init {
        setPadding(0, 0, 0, 0)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // no default button background; pressed feedback is done through alpha
        setBackgroundColor(Color.TRANSPARENT)
        setColorFilter(ContextCompat.getColor(context, R.color.scrim_contrast))
    }

    /**
     * Alpha drops to 0.5 while pressed and returns to 1 on release.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        alpha = if (pressed) {
            .5f
        } else {
            1.0f
        }
    }

    /**
     * A disabled button is dimmed by the weaker tint.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setColorFilter(ContextCompat.getColor(context, if (enabled) {
            R.color.scrim_contrast
        } else {
            R.color.scrim_contrast_less
        }))
    }
}
