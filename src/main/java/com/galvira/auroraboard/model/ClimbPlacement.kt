/*
 * A single placement-frame row of a climb, plus helpers that split a comma-separated frame list
 * and regroup rows so those sharing climb, placement and role collapse into one
 * CompressedClimbPlacement.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ClimbPlacement(val climbUUID: String,
                     val placementId: Int,
                     val frame: Int,
                     val roleId: Int) : Serializable {

}

fun decompressFrames(compressedFrames: String): List<Int> {
    return compressedFrames.split(",").map { it.toInt() }
}

fun compressClimbPlacements(climbPlacements: List<ClimbPlacement>): List<CompressedClimbPlacement> {
    val compressedPlacements: MutableMap<String, CompressedClimbPlacement> = mutableMapOf()

    climbPlacements.forEach {
        // Rows are grouped by this key and each row's frame is handed to its group; groups keep
        // first-seen order.
        val key = "${it.climbUUID}_${it.placementId}_${it.roleId}"
        val compressedPlacement = compressedPlacements[key] ?: CompressedClimbPlacement(it.climbUUID, it.placementId, it.roleId)
        compressedPlacement.addFrame(it.frame)
        compressedPlacements[key] = compressedPlacement
    }

    return compressedPlacements.values.toList()
}
