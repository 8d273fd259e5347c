/*
 * Writes one Ascent row with a compiled INSERT OR REPLACE, binding each value by its position in
 * the column list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

/**
 * Saves one ascent as it is, replacing a row with the same uuid.
 *
 * @throws RuntimeException SQLiteSaveAscent: Could not save ascent.
 */
fun sqliteSaveAscent(sqliteDatabase: SQLiteDatabase, ascent: Ascent) {
    // Booleans are stored as 1 or 0, and this array's order must match the column list below.
    val values = arrayOf<Any?>(ascent.uuid, ascent.wallUUID, ascent.climbUUID, ascent.angle, if (ascent.isMirror) 1 else 0,
        ascent.userId, ascent.attemptId, ascent.quality, ascent.difficulty, if (ascent.isBenchmark) 1 else 0,
        ascent.comment, ascent.climbedAt, ascent.createdAt, ascent.rejectionReasonCode)
    val statement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO ascents (uuid, wall_uuid, climb_uuid, angle, is_mirror, user_id, attempt_id, quality, " +
        "difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )
    // Bind indexes start at 1. Null binds NULL, an Int binds an integer, and any other value,
    // including a non-Int number, is bound as its text.
    values.forEachIndexed { i, value ->
        when (value) {
            null -> statement.bindNull(i + 1)
            is Int -> statement.bindLong(i + 1, value.toLong())
            else -> statement.bindString(i + 1, value.toString())
        }
    }
    val newId = statement.executeInsert()
    statement.close()
    // executeInsert returns -1 when the row was not written.
    if (newId == -1L) throw RuntimeException("SQLiteSaveAscent: Could not save ascent.")
}
