package com.galvira.auroraboard.view

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/**
 * Pads the top of the view by the status bar's height, on top of the padding it was laid out with.
 */
fun View.applyStatusBarInset() {
    val top = paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * Pads the bottom of the view by the navigation bar's height, on top of its own padding.
 */
fun View.applyNavigationBarInset() {
    val bottom = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        v.updatePadding(bottom = bottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

@JvmName("applyStatusBarInsetTo")
fun applyStatusBarInset(view: View) = view.applyStatusBarInset()

@JvmName("applyNavigationBarInsetTo")
fun applyNavigationBarInset(view: View) = view.applyNavigationBarInset()
