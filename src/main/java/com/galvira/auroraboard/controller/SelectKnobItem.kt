/*
 * Tracks the chosen value of one select knob. It starts from the given original, or from the knob
 * default when that is null, and is dirty while current differs from that start.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.WorkoutTemplateSelectKnob

class SelectKnobItem(val knob: WorkoutTemplateSelectKnob, original: Int?) : WorkoutKnobItem {

    override val name: String
        get() = knob.name

    override val title: String
        get() = knob.title

    private val original = original ?: knob.default
    var current = this.original

    override val dirty: Boolean
        get() = current != original

    /**
     * Reset goes to the knob default, not the original. With an original of 5 and a default of 3,
     * current becomes 3 and dirty becomes true.
     */
    override fun onReset() {
        current = knob.default
    }

    fun displayValue(): String {
        for (option in knob.options) {
            if (option.value == current) {
                return option.title
            }
        }
        // When no option has this value, the raw number is shown instead.
        return current.toString()
    }
}
