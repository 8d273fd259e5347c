/*
 * Looks up the latest logged ascent of one climb at one board angle by one user and builds an
 * Ascent from it, returning null when the user has no ascent there.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

// Sorted by climbed_at descending — only the most recent ascent is returned.
fun sqliteReadMostRecentAscent(
    sqliteDatabase: SQLiteDatabase,
    climbUUID: String,
    angle: Int,
    userId: Int,
): Ascent? {
    // The three keys are bound as strings in the order climb_uuid, angle, user_id. climbed_at is
    // compared as stored, so its values must sort correctly for the latest to come first. When
    // timestamps are equal, SQLite may return any one of the tied rows.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT uuid, wall_uuid, is_mirror, attempt_id, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code FROM ascents WHERE climb_uuid = ? AND angle = ? AND user_id = ? ORDER BY climbed_at DESC LIMIT 1",
        arrayOf(climbUUID, angle.toString(), userId.toString()),
    )
    var result: Ascent? = null
    if (cursor.moveToFirst()) {
        // climbUUID, angle and userId are copied from the arguments instead of being selected, so
        // uuid sits at index 0 and rejection_reason_code at 10. wall_uuid, created_at and
        // rejection_reason_code are each checked with isNull and kept as null.
        result = Ascent(
            uuid = cursor.getString(0),
            wallUUID = if (cursor.isNull(1)) null else cursor.getString(1),
            climbUUID = climbUUID,
            angle = angle,
            isMirror = cursor.getInt(2) != 0,
            userId = userId,
            attemptId = cursor.getInt(3),
            quality = cursor.getInt(4),
            difficulty = cursor.getInt(5),
            isBenchmark = cursor.getInt(6) != 0,
            comment = cursor.getString(7),
            climbedAt = cursor.getString(8),
            createdAt = if (cursor.isNull(9)) null else cursor.getString(9),
            rejectionReasonCode = if (cursor.isNull(10)) null else cursor.getInt(10),
        )
    }
    cursor.close()
    return result
}
