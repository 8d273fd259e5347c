/*
 * Reports whether any other climb already uses the given name, ignoring ASCII case, so "Crimp"
 * matches "crimp". The excluded UUID is also compared case-insensitively.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadClimbExistsWithName(sqliteDatabase: SQLiteDatabase, name: String, excludingClimbUUID: String): Boolean {
    val query = "SELECT 1 FROM climbs WHERE name = ? COLLATE NOCASE AND uuid != ? COLLATE NOCASE"
    val args = arrayOf(name, excludingClimbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val exists = cursor.moveToFirst()
    cursor.close()
    return exists
}
