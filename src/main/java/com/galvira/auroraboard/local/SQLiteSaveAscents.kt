/*
 * Applies a server batch of ascent records to the local ascents table inside one transaction. Each
 * JSON object is read field by field; objects lacking any required field are skipped, listed ones
 * are written with an insert that replaces any row conflicting on a unique key, and unlisted ones
 * are deleted by uuid. Two compiled statements are reused across the loop, so each iteration
 * clears bindings before binding new values. Any exception leaves the loop before the transaction
 * is marked successful, so the finally block ends it and none of the batch is kept.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray

/**
 * Save ascents from a JSON batch. Listed ascents are upserted, unlisted ones are deleted.
 */
fun sqliteSaveAscents2(sqliteDatabase: SQLiteDatabase, ascents: JSONArray) {
    // An empty array returns before any statement is compiled or a transaction is opened.
    if (ascents.length() < 1) return

    // Both statements are compiled once and reused for every record, and they are closed only
    // after the transaction has ended.
    val saveUpgradeStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO " +
        "ascents (uuid, wall_uuid, climb_uuid, " +
        "angle, is_mirror, user_id, " +
        "attempt_id, quality, difficulty, " +
        "is_benchmark, comment, climbed_at, " +
        "created_at, rejection_reason_code) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )

    val deleteStatement = sqliteDatabase.compileStatement(
        "DELETE FROM ascents WHERE uuid = ?"
    )

    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..<ascents.length()) {
            val ascent = ascents.getJSONObject(i)

            // isNull is true both for a missing key and for a JSON null, so either case makes the
            // value null here.
            val uuid = if (ascent.isNull("uuid")) null else ascent.getString("uuid")
            val climbUUID = if (ascent.isNull("climb_uuid")) null else ascent.getString("climb_uuid")
            val angle = if (ascent.isNull("angle")) null else ascent.getInt("angle")
            val isMirror = if (ascent.isNull("is_mirror")) null else ascent.getBoolean("is_mirror")
            val userId = if (ascent.isNull("user_id")) null else ascent.getInt("user_id")
            val attemptId = if (ascent.isNull("attempt_id")) null else ascent.getInt("attempt_id")
            val quality = if (ascent.isNull("quality")) null else ascent.getInt("quality")
            val difficulty = if (ascent.isNull("difficulty")) null else ascent.getInt("difficulty")
            val comment = if (ascent.isNull("comment")) null else ascent.getString("comment")
            val climbedAt = if (ascent.isNull("climbed_at")) null else ascent.getString("climbed_at")
            val createdAt = if (ascent.isNull("created_at")) null else ascent.getString("created_at")
            val isListed = if (ascent.isNull("is_listed")) null else ascent.getBoolean("is_listed")

            // A record lacking any of these is skipped whether it is listed or not; for example,
            // an unlisted ascent with a null comment is neither saved nor deleted. wall_uuid and
            // is_benchmark are not required.
            if (uuid == null || climbUUID == null || angle == null || isMirror == null ||
                userId == null || attemptId == null || quality == null || difficulty == null ||
                comment == null || climbedAt == null || createdAt == null || isListed == null
            ) {
                continue
            }

            if (isListed) {
                // Clearing drops the values left from the previous record, so nothing carries over
                // between ascents.
                saveUpgradeStatement.clearBindings()
                saveUpgradeStatement.bindString(1, uuid)
                if (ascent.isNull("wall_uuid")) {
                    saveUpgradeStatement.bindNull(2)
                } else {
                    saveUpgradeStatement.bindString(2, ascent.getString("wall_uuid"))
                }
                saveUpgradeStatement.bindString(3, climbUUID)
                // Numbers and booleans are bound as text, with booleans as "1" or "0", and SQLite
                // column affinity decides how they are stored.
                saveUpgradeStatement.bindString(4, angle.toString())
                saveUpgradeStatement.bindString(5, if (isMirror) "1" else "0")
                saveUpgradeStatement.bindString(6, userId.toString())
                saveUpgradeStatement.bindString(7, attemptId.toString())
                saveUpgradeStatement.bindString(8, quality.toString())
                saveUpgradeStatement.bindString(9, difficulty.toString())
                // A missing or null is_benchmark is stored as "0", the same as false.
                val benchmarkString = if (ascent.isNull("is_benchmark")) "0"
                else if (ascent.getBoolean("is_benchmark")) "1"
                else "0"
                saveUpgradeStatement.bindString(10, benchmarkString)
                saveUpgradeStatement.bindString(11, comment)
                saveUpgradeStatement.bindString(12, climbedAt)
                saveUpgradeStatement.bindString(13, createdAt)
                // rejection_reason_code is always written as NULL, and it overwrites any earlier
                // value when a row is replaced.
                saveUpgradeStatement.bindNull(14)
                // executeInsert returns -1 on failure; throwing here skips
                // setTransactionSuccessful, so the whole batch rolls back.
                val newId = saveUpgradeStatement.executeInsert()
                if (newId == -1L)
                    throw RuntimeException("SQLiteSaveAscent: Could not save ascent.")
            } else {
                deleteStatement.clearBindings()
                deleteStatement.bindString(1, uuid)
                // Deleting a uuid that has no local row affects nothing and is not treated as an
                // error.
                deleteStatement.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveAscents2> Deleted ascent with uuid " + uuid)
            }
        }

        // This is reached only when every record was handled without an exception.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    saveUpgradeStatement.close()
    deleteStatement.close()
}
