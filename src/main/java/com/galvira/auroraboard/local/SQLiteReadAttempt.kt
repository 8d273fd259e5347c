/*
 * Looks up one attempt row by id and returns it as an Attempt, or null when no row has that id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Attempt

fun sqliteReadAttempt(sqliteDatabase: SQLiteDatabase, id: Int): Attempt? {
    val query = "SELECT id, position, name FROM attempts WHERE id = ?"
    val args = arrayOf(id.toString())
    val cursor = sqliteDatabase.rawQuery(query, args)
    val attempt = if (cursor.moveToFirst()) {
        val attemptId = cursor.getInt(0)
        val position = cursor.getInt(1)
        // Only the first matching row is read, even if more rows share the id.
        val name = cursor.getString(2)
        Attempt(attemptId, position, name)
    } else {
        null
    }
    cursor.close()
    return attempt
}
