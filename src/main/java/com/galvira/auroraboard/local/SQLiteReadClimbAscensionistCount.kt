/*
 * Reads a climb's cached ascensionist count. It returns 0 when the cache table has no row for that
 * climb, so a missing row and a stored zero look the same.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadClimbAscensionistCount(sqliteDatabase: SQLiteDatabase, climbUUID: String): Int {
    val query = "SELECT ascensionist_count FROM climb_cache_fields WHERE climb_uuid = ?"
    val args = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val ascensionistCount = if (cursor.moveToFirst()) {
        cursor.getInt(0)
    } else {
        0
    }
    cursor.close()
    return ascensionistCount
}
