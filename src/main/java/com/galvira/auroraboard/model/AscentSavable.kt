/*
 * An ascent is savable only once both its quality and its difficulty are non-null.
 */
package com.galvira.auroraboard.model

interface AscentSavable {
    fun getQuality(): Int?
    fun getDifficulty(): Int?

    val isSavable: Boolean
        get() {
            return getQuality() != null && getDifficulty() != null
        }
}
