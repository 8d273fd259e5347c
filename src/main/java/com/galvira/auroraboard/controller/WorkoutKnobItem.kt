/*
 * Declares a read-only name, title and dirty flag, plus a reset hook for implementers.
 */
package com.galvira.auroraboard.controller

interface WorkoutKnobItem {

    val name: String
    val title: String
    val dirty: Boolean
    fun onReset()

}
