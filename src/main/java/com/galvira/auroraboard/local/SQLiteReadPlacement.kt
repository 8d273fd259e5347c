/*
 * Fetches a single placement by id and returns null when no row has that id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement

fun sqliteReadPlacement(
    sqliteDatabase: SQLiteDatabase,
    id: Int,
): Placement? {
    // Only the first cursor row is used, because the code calls moveToFirst once and never
    // advances.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, layout_id, hole_id, hold_id, rotation, default_placement_role_id FROM placements WHERE id = ?",
        arrayOf(id.toString()),
    )
    var result: Placement? = null
    if (cursor.moveToFirst()) {
        // default_placement_role_id may be NULL and is kept as null, while the other columns are
        // read as plain Ints.
        result = Placement(
            id = cursor.getInt(0),
            layoutId = cursor.getInt(1),
            holeId = cursor.getInt(2),
            holdId = cursor.getInt(3),
            rotation = cursor.getInt(4),
            defaultPlacementRoleId = if (cursor.isNull(5)) null else cursor.getInt(5),
        )
    }
    cursor.close()
    return result
}
