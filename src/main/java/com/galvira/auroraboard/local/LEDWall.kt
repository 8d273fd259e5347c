/*
 * Describes a wall that can be matched against WallMatchBits, connected to and disconnected from,
 * and sent climb placement data to display.
 */
package com.galvira.auroraboard.local

import android.content.Context
import com.galvira.auroraboard.model.ClimbPlacementMinimalData

interface LEDWall {
    val name: String
    val displayName: String
    val serialNumber: String?
    val aPILevel: Int

    fun matches(wallMatchBits: WallMatchBits): Boolean

    fun connect(context: Context, wallMatchBits: WallMatchBits)

    fun disconnect()

    fun display(
        climbPlacementMinimalData: List<ClimbPlacementMinimalData>,
        wallMatchBits: WallMatchBits,
        climbUUID: String?
    )
}
