/*
 * Loads the kit with the given serial number, or returns null if there is none.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Kit

fun sqliteReadKit(sqliteDatabase: SQLiteDatabase, serialNumber: String): Kit? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT name, is_autoconnect, is_listed, created_at, updated_at FROM kits " +
                "WHERE serial_number = ?",
        arrayOf(serialNumber)
    )
    var kit: Kit? = null
    if (cursor.moveToFirst()) {
        // The name column may be null, and it is kept as null.
        val name: String? = if (!cursor.isNull(0)) cursor.getString(0) else null
        val isAutoconnect: Boolean = cursor.getInt(1) != 0
        val isListed: Boolean = cursor.getInt(2) != 0
        val createdAt = cursor.getString(3)
        val updatedAt = cursor.getString(4)

        // The serial number is not selected, so the argument is reused, since the WHERE clause
        // guarantees it matches. Any nonzero flag value maps to true.
        kit = Kit(serialNumber, name, isAutoconnect, isListed, createdAt, updatedAt)
    }
    cursor.close()
    return kit
}
