/*
 * Holds one placement's grid x and y, position, frame and role id.
 */
package com.galvira.auroraboard.model

class ClimbPlacementMinimalData(
    val x: Int,
    val y: Int,
    val position: Int,
    val frame: Int,
    val roleId: Int,
)
