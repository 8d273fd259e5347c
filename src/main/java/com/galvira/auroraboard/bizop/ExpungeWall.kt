/*
 * Contract for removing a wall identified by its UUID.
 */
package com.galvira.auroraboard.bizop

interface ExpungeWall {
    fun execute(wallUUID : String)
}
