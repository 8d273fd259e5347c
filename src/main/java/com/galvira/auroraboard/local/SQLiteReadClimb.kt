/*
 * Reads climb data: either a full Climb with its placements, or just its type derived from the
 * frame count. Placements come from a second query on climbs_placements that runs while the climbs
 * cursor is still open. Each stored frames string is expanded into one placement per frame.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.decompressFrames

/**
 * Each row's frames string goes through decompressFrames, and every resulting frame becomes its
 * own ClimbPlacement with that row's placement and role IDs. They are collected in a Set, so
 * placements that ClimbPlacement's equals treats as equal are kept once.
 */
private fun sqliteReadClimbPlacements(sqliteDatabase: SQLiteDatabase, climbUUID: String): Set<ClimbPlacement> {
    val query = "SELECT placement_id, frames, role_id FROM climbs_placements WHERE climb_uuid = ?"
    val args = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val climbPlacements = mutableSetOf<ClimbPlacement>()
    if (cursor.moveToFirst()) {
        do {
            val placementID = cursor.getInt(0)
            val framesCompressed = cursor.getString(1)
            val roleID = cursor.getInt(2)
            val frames = decompressFrames(framesCompressed)
            frames.forEach { frame ->
                climbPlacements.add(ClimbPlacement(climbUUID, placementID, frame, roleID))
            }
        } while (cursor.moveToNext())
    }
    cursor.close()
    return climbPlacements
}

fun sqliteReadClimb(sqliteDatabase: SQLiteDatabase, uuid: String): Climb? {
    // The fifteen selected columns map to indices 0 through 14 in the reads below, so adding or
    // reordering a column means shifting those indices.
    val query = "SELECT layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top, frames_count, frames_pace, is_draft, is_listed, created_at FROM climbs WHERE uuid = ?"
    val args = arrayOf(uuid)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val climb = if (cursor.moveToFirst()) {
        val layoutID = cursor.getInt(0)
        val setterID = cursor.getInt(1)
        val setterUsername = cursor.getString(2)
        val name = cursor.getString(3)
        val description = cursor.getString(4)
        val hsm = cursor.getInt(5)
        val edgeLeft = cursor.getInt(6)
        val edgeRight = cursor.getInt(7)
        val edgeBottom = cursor.getInt(8)
        val edgeTop = cursor.getInt(9)
        val framesCount = cursor.getInt(10)
        val framesPace = cursor.getInt(11)
        // Placements are fetched between reads of the same row. A climb with no placement rows
        // still returns, with an empty set.
        val placements = sqliteReadClimbPlacements(sqliteDatabase, uuid)
        val isDraft = cursor.getInt(12) != 0
        val isListed = cursor.getInt(13) != 0
        val createdAt = cursor.getString(14)
        Climb(uuid, layoutID, setterID, setterUsername, name, description, hsm, edgeLeft, edgeRight, edgeBottom, edgeTop, framesCount, framesPace, placements, isDraft, isListed, createdAt)
    } else {
        null
    }
    cursor.close()
    return climb
}

fun sqliteReadClimbType(sqliteDatabase: SQLiteDatabase, climbUUID: String): ClimbType? {
    val query = "SELECT frames_count FROM climbs WHERE uuid = ?"
    val args = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)

    val type = if (cursor.moveToFirst()) {
        // For example, frames_count 3 gives Route, while 1 or 0 gives Boulder. A missing climb
        // gives null.
        val framesCount = cursor.getInt(0)
        // A climb with more than one frame is a route
        if (framesCount > 1) ClimbType.Route else ClimbType.Boulder
    } else {
        null
    }
    cursor.close()
    return type
}
