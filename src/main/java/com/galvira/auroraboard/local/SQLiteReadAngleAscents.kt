/*
 * Loads one user's ascents at one angle, newest climbed_at first, and turns each cursor row into
 * an Ascent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

internal fun sqliteReadAngleAscents(sqliteDatabase: SQLiteDatabase, userId: Int, angle: Int): List<Ascent> {
    // Columns are read by position, so the SELECT order must stay in step with the indexes below;
    // user_id and angle are not selected because the caller's values go straight into each Ascent.
    val cursor = sqliteDatabase.rawQuery("SELECT uuid, wall_uuid, climb_uuid, is_mirror, attempt_id, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code FROM ascents WHERE user_id = ? AND angle = ? ORDER BY climbed_at DESC", arrayOf(
            userId.toString(),
            angle.toString()
    ))

    val ascents = mutableListOf<Ascent>()

    // moveToFirst returns false when no rows match, leaving the list empty.
    if (cursor.moveToFirst()) {
        do {
            val ascentUUID = cursor.getString(0)
            // wall_uuid is typed nullable since getString returns null for a NULL column.
            val wallUUID: String? = cursor.getString(1)
            val climbUUID = cursor.getString(2)
            val isMirror = cursor.getInt(3) != 0
            val attemptId = cursor.getInt(4)
            val quality = cursor.getInt(5)
            val difficulty = cursor.getInt(6)
            val isBenchmark = cursor.getInt(7) != 0
            val comment = cursor.getString(8)
            val climbedAt = cursor.getString(9)
            val createdAt = cursor.getString(10)
            // isNull is checked first because getInt does not report NULL, which could not be told
            // apart from a real code 0.
            val rejectionReasonCode = if (cursor.isNull(11)) null else cursor.getInt(11)

            ascents.add(Ascent(
                    ascentUUID,
                    wallUUID,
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
            ))
        } while (cursor.moveToNext())
    } 

    cursor.close()

    return ascents
}
