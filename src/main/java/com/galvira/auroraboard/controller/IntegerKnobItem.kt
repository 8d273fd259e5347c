/*
 * Holds an integer workout setting. The start value is the given original, or the knob default
 * when none is given, clamped into the knob's optional min and max. Increment and decrement step
 * by one only while the bound on that side allows it.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.WorkoutTemplateIntegerKnob

class IntegerKnobItem(private val knob: WorkoutTemplateIntegerKnob, original: Int?): WorkoutKnobItem {
    private val original: Int = original ?: knob.default
    var current: Int = 0
        private set

    init {
        val min: Int? = knob.min
        val max: Int? = knob.max
        // With min 3 and original 1, current starts at 3 while original stays 1, so dirty is
        // already true.
        if (null != min && this.original < min) { current = min }
        else if (null != max && this.original > max) { current = max }
        else { current = this.original }
    }

    override val name: String get() { return knob.name }
    override val title: String get() { return knob.title }
    override val dirty: Boolean get() { return current != original }
    /**
     * Reset moves to the knob default rather than to original.
     */
    override fun onReset() { current = knob.default }

    fun increment() { if (canIncrement()) current += 1 }
    fun canIncrement(): Boolean {
        val max: Int? = knob.max
        return null == max || current < max
    }

    fun decrement() { if (canDecrement()) current -= 1 }
    fun canDecrement(): Boolean {
        val min: Int? = knob.min
        return null == min || current > min
    }
}
