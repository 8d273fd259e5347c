/*
 * Writes a batch of climbs and their placements to the local SQLite database inside one
 * transaction. Three statements are compiled once and reused for every climb: an upsert into
 * climbs, a delete of that climb's rows in climbs_placements, and an insert for each compressed
 * placement. If any insert reports failure or anything throws, setTransactionSuccessful is
 * skipped, so endTransaction rolls back the whole batch, including climbs that were already
 * written.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.compressClimbPlacements

fun sqliteSaveClimbs(sqliteDatabase: SQLiteDatabase, climbs: List<Climb>) {
    // An empty list returns before any statement is compiled or any transaction is opened, so the
    // database is not touched.
    if (climbs.size < 1) return

    // INSERT OR REPLACE means saving a climb whose key already exists replaces the old row instead
    // of failing.
    val insertClimbStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climbs (uuid, layout_id, setter_id, setter_username, name, description, hsm, edge_left, edge_right, edge_bottom, edge_top, frames_count, frames_pace, is_draft, is_listed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )
    val deleteClimbPlacementsStatement = sqliteDatabase.compileStatement("DELETE FROM climbs_placements WHERE climb_uuid = ?")
    val insertClimbPlacementStatement = sqliteDatabase.compileStatement("INSERT INTO climbs_placements (climb_uuid, placement_id, role_id, frames) VALUES (?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (climb in climbs) {
            insertClimbStatement.clearBindings()
            insertClimbStatement.bindString(1, climb.uuid)
            insertClimbStatement.bindString(2, climb.layoutId.toString())
            insertClimbStatement.bindString(3, climb.setterId.toString())
            insertClimbStatement.bindString(4, climb.setterUsername)
            insertClimbStatement.bindString(5, climb.name)
            insertClimbStatement.bindString(6, climb.description)
            insertClimbStatement.bindString(7, climb.hsm.toString())
            insertClimbStatement.bindString(8, climb.edgeLeft.toString())
            insertClimbStatement.bindString(9, climb.edgeRight.toString())
            insertClimbStatement.bindString(10, climb.edgeBottom.toString())
            insertClimbStatement.bindString(11, climb.edgeTop.toString())
            insertClimbStatement.bindString(12, climb.framesCount.toString())
            insertClimbStatement.bindString(13, climb.framesPace.toString())
            // Booleans are stored as the strings "1" and "0", so isDraft = true binds "1".
            insertClimbStatement.bindString(14, if (climb.isDraft) "1" else "0")
            insertClimbStatement.bindString(15, if (climb.isListed) "1" else "0")
            insertClimbStatement.bindString(16, climb.createdAt)

            // executeInsert returns -1 when the row could not be written, and throwing here aborts
            // the batch.
            val result = insertClimbStatement.executeInsert()
            if (result == -1L) throw RuntimeException("sqliteSaveClimbs: Could not save climb.")

            // Replace the climb's placements with the freshly compressed set
            deleteClimbPlacementsStatement.clearBindings()
            deleteClimbPlacementsStatement.bindString(1, climb.uuid)
            deleteClimbPlacementsStatement.executeUpdateDelete()

            // Each row takes its climb_uuid from the compressed item's climbUUID, not from
            // climb.uuid, so the delete above clears exactly what is refilled only when the two
            // match.
            for (climbPlacement in compressClimbPlacements(climb.placements.toList())) {
                insertClimbPlacementStatement.clearBindings()
                insertClimbPlacementStatement.bindString(1, climbPlacement.climbUUID)
                insertClimbPlacementStatement.bindString(2, climbPlacement.placementId.toString())
                insertClimbPlacementStatement.bindString(3, climbPlacement.roleId.toString())
                insertClimbPlacementStatement.bindString(4, climbPlacement.frames)

                val result = insertClimbPlacementStatement.executeInsert()
                if (result == -1L) throw RuntimeException("sqliteSaveClimb: Could not save climb's placement.")
            }
        }
        // This line is reached only after every climb and placement was inserted; without it,
        // endTransaction would discard all of them.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertClimbStatement.close()
    deleteClimbPlacementsStatement.close()
    insertClimbPlacementStatement.close()
}
