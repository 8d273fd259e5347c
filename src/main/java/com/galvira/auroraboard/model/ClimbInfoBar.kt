package com.galvira.auroraboard.model

/**
 * One bar of a chart: x is the quality or difficulty value, y the number of ascents with it.
 */
class ClimbInfoBar(val x: Int, private var count: Int) {
    val y: Float get() = count.toFloat()

    fun increment() {
        count++
    }
}
