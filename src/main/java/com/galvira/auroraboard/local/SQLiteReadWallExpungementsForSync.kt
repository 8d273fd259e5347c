/*
 * Collects the expungement rows for a user's walls that have neither created_at nor
 * rejection_reason_code set, mapping each one to a WallExpungement. Because the join is an inner
 * join, an expungement whose wall_uuid matches no row in walls is left out.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallExpungement

fun sqliteReadWallExpungementsForSync(sqliteDatabase: SQLiteDatabase, userId: Int): List<WallExpungement> {
    // need to make sure we are only reading the current user's wall expungements;
    // for this, we need to join with the walls table
    val query = "SELECT " +
            "wall_expungements.wall_uuid, " +
            "wall_expungements.created_at, " +
            "wall_expungements.rejection_reason_code " +
            "FROM wall_expungements " +
            "INNER JOIN walls " +
            "ON wall_expungements.wall_uuid = walls.uuid " +
            "WHERE walls.user_id = ? " +
            "AND wall_expungements.created_at IS NULL " +
            "AND wall_expungements.rejection_reason_code IS NULL"

    val arguments: Array<String> = arrayOf(userId.toString())

    val cursor: Cursor = sqliteDatabase.rawQuery(query, arguments)

    val wallExpungements: MutableList<WallExpungement> = mutableListOf()

    if (cursor.moveToFirst()) {
        do {
            val wallUUID = cursor.getString(0)
            // Both nullable columns are checked with isNull first, so a NULL becomes a Kotlin null
            // instead of being passed through getString or getInt.
            val createdAt = if (cursor.isNull(1)) null else cursor.getString(1)
            val rejectionReasonCode = if (cursor.isNull(2)) null else cursor.getInt(2)

            wallExpungements.add(
                WallExpungement(
                    wallUUID,
                    createdAt,
                    rejectionReasonCode
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()

    return wallExpungements;
}
