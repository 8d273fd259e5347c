/*
 * Reads the whole attempts table into Attempt objects sorted by ascending position, with no
 * filtering.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Attempt

fun sqliteReadAttempts(sqliteDatabase: SQLiteDatabase): List<Attempt> {
    val query = "SELECT id, position, name FROM attempts ORDER BY position ASC"
    // The query has no placeholders, so an empty argument array is passed. An empty table gives an
    // empty list.
    val cursor = sqliteDatabase.rawQuery(query, arrayOf<String>())
    val attempts = mutableListOf<Attempt>()
    if (cursor.moveToFirst()) {
        do {
            val id = cursor.getInt(0)
            val position = cursor.getInt(1)
            val name = cursor.getString(2)
            val attempt = Attempt(id, position, name)
            attempts.add(attempt)
        } while (cursor.moveToNext())
    }
    cursor.close()
    return attempts
}
