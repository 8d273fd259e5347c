/*
 * Fetches one placement role by id, including its names and LED and screen colour strings, and
 * returns null when the id is absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.PlacementRole

fun sqliteReadPlacementRole(
    sqliteDatabase: SQLiteDatabase,
    id: Int,
): PlacementRole? {
    // The column list and index mapping match sqliteReadPlacementRoles exactly, so a change to
    // either SELECT must be mirrored in the other for both readers to build the same objects.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, position, name, full_name, led_color, screen_color FROM placement_roles WHERE id = ?",
        arrayOf(id.toString()),
    )
    var result: PlacementRole? = null
    if (cursor.moveToFirst()) {
        result = PlacementRole(
            id = cursor.getInt(0),
            productId = cursor.getInt(1),
            position = cursor.getInt(2),
            name = cursor.getString(3),
            fullName = cursor.getString(4),
            ledColor = cursor.getString(5),
            screenColor = cursor.getString(6),
        )
    }
    cursor.close()
    return result
}
