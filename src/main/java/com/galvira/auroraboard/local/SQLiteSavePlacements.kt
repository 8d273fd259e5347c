/*
 * Upserts placements into the placements table in one transaction, mapping each placement's
 * layout, hole, hold, rotation and optional default role onto a single reused statement. A failed
 * insert throws, and nothing from the batch is committed.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Placement

fun sqliteSavePlacements(sqliteDatabase: SQLiteDatabase, placements: List<Placement>) {
    if (placements.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO placements (id, layout_id, hole_id, hold_id, rotation, default_placement_role_id) VALUES (?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (placement in placements) {
            statement.clearBindings()
            statement.bindString(1, placement.id.toString())
            statement.bindString(2, placement.layoutId.toString())
            statement.bindString(3, placement.holeId.toString())
            statement.bindString(4, placement.holdId.toString())
            // Rotation is bound as a decimal string, so 90 binds "90".
            statement.bindString(5, placement.rotation.toString())
            // Calling toString on a null defaultPlacementRoleId would produce the text "null", so
            // a missing role is bound as SQL NULL instead.
            if (placement.defaultPlacementRoleId == null) statement.bindNull(6) else statement.bindString(6, placement.defaultPlacementRoleId.toString())
            val result = statement.executeInsert()
            // An executeInsert result of -1 means the row failed; throwing here rolls back all
            // placements from this call.
            if (result == -1L) throw RuntimeException("SQLiteSavePlacement: Could not save placement.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
