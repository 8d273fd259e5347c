/*
 * Reads every row of placement_roles into PlacementRole objects without any filter.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.PlacementRole

fun sqliteReadPlacementRoles(sqliteDatabase: SQLiteDatabase): List<PlacementRole> {
    // The query has no ORDER BY, so the list order is whatever SQLite returns, and callers cannot
    // rely on it following the position field.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, position, name, full_name, led_color, screen_color FROM placement_roles",
        emptyArray(),
    )
    val result = mutableListOf<PlacementRole>()
    // An empty table leaves the loop unrun and returns an empty list. The colour columns are
    // copied as strings without parsing.
    if (cursor.moveToFirst()) {
        do {
            result.add(
                PlacementRole(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    position = cursor.getInt(2),
                    name = cursor.getString(3),
                    fullName = cursor.getString(4),
                    ledColor = cursor.getString(5),
                    screenColor = cursor.getString(6),
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
