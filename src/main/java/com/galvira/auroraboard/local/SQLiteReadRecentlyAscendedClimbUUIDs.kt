package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

// Returns the uuids of climbs made with a specified angle and climbed by a specified user within the last 12 hours.

fun sqliteReadRecentlyAscendedClimbUUIDs(sqliteDatabase: SQLiteDatabase, userID: Int, angle: Int): Set<String> {
    // datetime('now') is UTC. The text comparison only holds if climbed_at is stored as UTC in the
    // same 'YYYY-MM-DD HH:MM:SS' form. DISTINCT gives one uuid per climb however many ascents
    // match.
    val query = "SELECT DISTINCT ascents.climb_uuid FROM ascents WHERE ascents.user_id = ? AND ascents.angle = ? AND ascents.climbed_at >= datetime('now', '-12 hours')"
    val cursor = sqliteDatabase.rawQuery(query, arrayOf(userID.toString(), angle.toString()))

    val climbUUIDs = mutableSetOf<String>()

    while (cursor.moveToNext()) {
        val climbUUID = cursor.getString(0) // The single column in the result
        climbUUIDs.add(climbUUID)
    }

    cursor.close()
    return climbUUIDs
}
