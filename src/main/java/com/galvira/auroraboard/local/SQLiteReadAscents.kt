/*
 * Loads every ascent the given user has logged from the local ascents table, newest climbed_at
 * first, and maps each row into an Ascent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent

fun sqliteReadAscents(sqliteDatabase: SQLiteDatabase, userId: Int): List<Ascent> {
    // The column order here fixes the cursor indices read below. user_id is filtered on but not
    // selected, because every row matches the userId argument, which is passed straight into each
    // Ascent.
    val query = "SELECT uuid, wall_uuid, climb_uuid, angle, is_mirror, attempt_id, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code FROM ascents WHERE user_id = ? ORDER BY climbed_at DESC"
    val args = arrayOf(userId.toString())
    val cursor = sqliteDatabase.rawQuery(query, args)
    val ascents = mutableListOf<Ascent>()
    // An empty result leaves moveToFirst false, so the function returns an empty list.
    if (cursor.moveToFirst()) {
        do {
            val uuid = cursor.getString(0)
            // Only wall_uuid, created_at and rejection_reason_code are null-checked. Integer flags
            // such as is_mirror become true for any nonzero value, such as 1 or 2.
            val wallUuid = if (!cursor.isNull(1)) cursor.getString(1) else null
            val climbUUID = cursor.getString(2)
            val angle = cursor.getInt(3)
            val isMirror = cursor.getInt(4) != 0
            val attemptId = cursor.getInt(5)
            val quality = cursor.getInt(6)
            val difficulty = cursor.getInt(7)
            val isBenchmark = cursor.getInt(8) != 0
            val comment = cursor.getString(9)
            val climbedAt = cursor.getString(10)
            val createdAt = if (!cursor.isNull(11)) cursor.getString(11) else null
            val rejectionReasonCode = if (!cursor.isNull(12)) cursor.getInt(12) else null
            val ascent = Ascent(
                uuid,
                wallUuid,
                climbUUID,
                angle,
                isMirror,
                userId,
                attemptId,
                quality,
                difficulty,
                isBenchmark,
                comment,
                climbedAt,
                createdAt,
                rejectionReasonCode
            )
            ascents.add(ascent)
        } while (cursor.moveToNext())
    }
    cursor.close()
    return ascents
}
