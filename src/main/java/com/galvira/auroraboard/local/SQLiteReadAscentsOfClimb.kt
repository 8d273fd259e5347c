/*
 * Loads one user's ascents of a single climb, newest climbed_at first, in the same shape as the
 * all-ascents reader.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Ascent

fun sqliteReadAscentsOfClimb(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String): List<Ascent> {
    // climb_uuid is filtered on but not selected, so every index below is one lower than in
    // sqliteReadAscents, and the climbUUID argument fills that field of each Ascent.
    val query = "SELECT uuid, wall_uuid, angle, is_mirror, attempt_id, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code FROM ascents WHERE user_id = ? AND climb_uuid = ? ORDER BY climbed_at DESC"
    val args = arrayOf(userId.toString(), climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val ascents = mutableListOf<Ascent>()
    if (cursor.moveToFirst()) {
        do {
            val uuid = cursor.getString(0)
            // The three nullable columns are guarded with isNull, and stored integer flags become
            // Booleans by comparing with zero. No matching rows yields an empty list.
            val wallUuid = if (!cursor.isNull(1)) cursor.getString(1) else null
            val angle = cursor.getInt(2)
            val isMirror = cursor.getInt(3) != 0
            val attemptId = cursor.getInt(4)
            val quality = cursor.getInt(5)
            val difficulty = cursor.getInt(6)
            val isBenchmark = cursor.getInt(7) != 0
            val comment = cursor.getString(8)
            val climbedAt = cursor.getString(9)
            val createdAt = if (!cursor.isNull(10)) cursor.getString(10) else null
            val rejectionReasonCode = if (!cursor.isNull(11)) cursor.getInt(11) else null
            ascents.add(Ascent(uuid, wallUuid, climbUUID, angle, isMirror, userId, attemptId, quality, difficulty, isBenchmark, comment, climbedAt, createdAt, rejectionReasonCode))
        } while (cursor.moveToNext())
    }
    cursor.close()
    return ascents
}
