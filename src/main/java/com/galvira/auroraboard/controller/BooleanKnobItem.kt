/*
 * Tracks an on/off workout knob as 0 or 1, compares it with its starting value to report whether
 * it is dirty, and resets it to the knob default.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.WorkoutTemplateBooleanKnob

class BooleanKnobItem(
    private val knob: WorkoutTemplateBooleanKnob,
    original: Int?
) : WorkoutKnobItem {

    /**
     * Only 0 or 1 are accepted, so a null or a 2 falls back to knob.default.
     */
    private val original = if (original == 0 || original == 1) original else knob.default

    var current: Int = this.original
        private set

    override val name: String
        get() = knob.name

    override val title: String
        get() = knob.title

    override val dirty: Boolean
        get() = current != original

    override fun onReset() {
        current = knob.default
    }

    fun setOn(isOn: Boolean) {
        current = if (isOn) 1 else 0
    }
}
