/*
 * Collects the frame numbers for one placement and role of a climb.
 */
package com.galvira.auroraboard.model

class CompressedClimbPlacement(
    val climbUUID: String,
    val placementId: Int,
    val roleId: Int
) {
    private var _frames: MutableSet<Int> = mutableSetOf()

    /**
     * Sorted and deduplicated, so adding 3, 1, 3 yields "1,3".
     */
    val frames: String
        get() = _frames.sorted().joinToString(",") { el -> el.toString() }

    fun addFrame(frame: Int) {
        _frames.add(frame)
    }

}
