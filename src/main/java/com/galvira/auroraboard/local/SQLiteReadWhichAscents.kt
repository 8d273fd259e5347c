/*
 * Reports whether a user has logged regular ascents, mirrored ones, both or neither for one climb
 * at one angle. It runs one existence check for each is_mirror value and combines the two results.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WhichAscents

private fun readWhichAscentsHelper(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String, angle: Int, isMirror: Boolean): Boolean {
    val query = "SELECT 1 FROM ascents WHERE user_id = ? AND climb_uuid = ? AND angle = ? AND is_mirror = ? LIMIT 1"

    val arguments = arrayOf(userId.toString(), climbUUID, angle.toString(), if (isMirror) "1" else "0")

    val cursor = sqliteDatabase.rawQuery(query, arguments)

    // With LIMIT 1 the query returns at most one row, so moveToFirst is true exactly when a
    // matching ascent exists.
    val moved = cursor.moveToFirst()

    cursor.close()

    return moved
}

fun sqliteReadWhichAscents(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String, angle: Int): WhichAscents {
    val foundRegularAscent = readWhichAscentsHelper(sqliteDatabase, userId, climbUUID, angle, false)
    val foundMirrorAscent = readWhichAscentsHelper(sqliteDatabase, userId, climbUUID, angle, true)

    return if (foundRegularAscent) {
        if (foundMirrorAscent) WhichAscents.BOTH else WhichAscents.REGULAR
    } else {
        if (foundMirrorAscent) WhichAscents.MIRROR else WhichAscents.NONE
    }
}
