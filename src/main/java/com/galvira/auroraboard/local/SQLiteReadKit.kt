package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Kit

/**
 * serialNumber is copied from the argument, not read from the row. Returns null when no kit has
 * that serial number.
 */
fun sqliteReadKit(sqliteDatabase: SQLiteDatabase, serialNumber: String): Kit? {
    val remoteCursor = sqliteDatabase.rawQuery(
        "SELECT name, is_autoconnect, is_listed, created_at, updated_at FROM kits " +
                "WHERE serial_number = ?",
        arrayOf(serialNumber)
    )
    var kit: Kit? = null
    if (remoteCursor.moveToFirst()) {
        // name may be NULL. Any nonzero flag counts as true.
        val name: String? = if (!remoteCursor.isNull(0)) remoteCursor.getString(0) else null
        val isAutoconnect: Boolean = remoteCursor.getInt(1) != 0
        val isListed: Boolean = remoteCursor.getInt(2) != 0
        val createdAt = remoteCursor.getString(3)
        val updatedAt = remoteCursor.getString(4)

        kit = Kit(serialNumber, name, isAutoconnect, isListed, createdAt, updatedAt)
    }
    remoteCursor.close()
    return kit
}
