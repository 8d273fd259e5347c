/*
 * Applies a batch of bid records from JSON to the bids table inside one transaction. A record
 * marked unlisted is deleted by uuid. Any other record is written with REPLACE, keyed on uuid,
 * unless it lacks a required field. A failed insert throws, which skips setTransactionSuccessful
 * so that endTransaction rolls back the whole batch; the finally block closes both statements
 * either way.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

// Function that saves bids to the database.

fun sqliteSaveBids(sqliteDatabase: SQLiteDatabase, bids: JSONArray) {

    // An empty array returns before any statement is compiled or any transaction begins.
    if (bids.length() < 1) {
        return
    }

    val replaceBidStmt = sqliteDatabase.compileStatement(
        "REPLACE INTO bids (uuid, user_id, climb_uuid, angle, is_mirror, bid_count, comment, climbed_at, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )

    val delBidStmt = sqliteDatabase.compileStatement(
        "DELETE FROM bids WHERE uuid = ?"
    )

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0..<bids.length()) {
            // A non-object element makes getJSONObject throw, which rolls back every row written
            // so far.
            val bid: JSONObject = bids.getJSONObject(i)

            if (!bid.has("uuid")) {
                continue
            }

            // Bids have uuid as their unique/primary key.
            val bidUUID: String = bid.getString("uuid")

            // If a bid is unlisted, just delete any data about it, since we're no longer going to list it in the table anyway.
            if (bid.has("is_listed") && !bid.getBoolean("is_listed")) {
                delBidStmt.clearBindings()
                delBidStmt.bindString(1, bidUUID)
                delBidStmt.executeUpdateDelete()
                Log.d("<AuroraBoard>", "<sqliteSaveBids> Deleted bid with uuid $bidUUID")
                continue
            }

            // isNull is true for an absent key as well as for a JSON null, so a missing field is
            // read as null here.
            val userID: Int? = if (bid.isNull("user_id")) null else bid.getInt("user_id")
            val climbUUID: String? = if (bid.isNull("climb_uuid")) null else bid.getString("climb_uuid")
            val angle: Int? = if (bid.isNull("angle")) null else bid.getInt("angle")
            val isMirror: Boolean? = if (bid.isNull("is_mirror")) null else bid.getBoolean("is_mirror")
            // bid_count falls back to 1 and comment to an empty string, so these two fields never
            // cause a record to be skipped.
            val bidCount: Int = if (bid.isNull("bid_count")) 1 else bid.getInt("bid_count")
            val climbedAt: String? = if (bid.isNull("climbed_at")) null else bid.getString("climbed_at")
            val commentNotNull: String = if (bid.isNull("comment")) "" else bid.getString("comment")
            val createdAt: String? = if (bid.isNull("created_at")) null else bid.getString("created_at")

            // Make sure there aren't any nulls for what should be non-null fields.
            if (userID == null || climbUUID == null || angle == null || isMirror == null || climbedAt == null || createdAt == null) {
                // The record is skipped with no error, and any row already stored under that uuid
                // stays as it was.
                continue
            }

            replaceBidStmt.clearBindings()

            replaceBidStmt.bindString(1, bidUUID)
            replaceBidStmt.bindString(2, userID.toString())
            replaceBidStmt.bindString(3, climbUUID)
            replaceBidStmt.bindString(4, angle.toString())
            // Every value is bound as text; for example angle 40 is bound as "40" and is_mirror
            // true as "1".
            replaceBidStmt.bindString(5, if (isMirror == true) "1" else "0")
            replaceBidStmt.bindString(6, bidCount.toString())
            replaceBidStmt.bindString(7, commentNotNull)
            replaceBidStmt.bindString(8, climbedAt)
            replaceBidStmt.bindString(9, createdAt)

            // executeInsert returns -1 when the row could not be written.
            val rowID: Long = replaceBidStmt.executeInsert()
            if (rowID == -1L) {
                throw RuntimeException("SQLiteSaveBid: Could not save bid.")
            }

        }

        // Without this call, endTransaction would roll back every delete and replace in the batch.
        sqliteDatabase.setTransactionSuccessful()

    } finally {
        sqliteDatabase.endTransaction()
        replaceBidStmt.close()
        delBidStmt.close()
    }
}
