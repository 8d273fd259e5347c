/*
 * Looks up a climb's name by its uuid with a parameterised query, and returns the first matching
 * row's name, or null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadClimbName(sqliteDatabase: SQLiteDatabase, uuid: String): String? {
    val statement = "SELECT name FROM climbs WHERE uuid = ?"
    val arguments = arrayOf(uuid)
    val cursor = sqliteDatabase.rawQuery(statement, arguments)

    var climbName: String? = null
    if (cursor.moveToFirst()) {
        climbName = cursor.getString(0)
    }

    cursor.close()

    return climbName
}
