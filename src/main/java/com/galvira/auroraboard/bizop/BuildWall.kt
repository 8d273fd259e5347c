/*
 * Contract for creating a wall or replacing an existing one.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.WallDetails

interface BuildWall {
    fun execute(oldWallUUID : String?, wallDetails : WallDetails)
}
