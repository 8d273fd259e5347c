package com.galvira.auroraboard.controller

import android.content.Context

/**
 * The text of a section title row, resolved against a context when the row is bound.
 */
interface SectionTitle {
    fun getText(context: Context): String
}
