/*
 * Upserts kits, keyed in the insert by serial_number, into the kits table inside one transaction.
 * Each kit is bound onto one compiled statement, and any failed insert throws, so none of the
 * batch is saved.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Kit

fun sqliteSaveKits(sqliteDatabase: SQLiteDatabase, kits: List<Kit>) {
    if (kits.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO kits (serial_number, name, is_autoconnect, is_listed, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (kit in kits) {
            statement.clearBindings()
            statement.bindString(1, kit.serialNumber)
            // Android's bindString rejects a null value, so a kit without a name must be bound
            // with bindNull to store SQL NULL.
            if (kit.name == null) {
                statement.bindNull(2)
            } else {
                statement.bindString(2, kit.name)
            }
            // Flags are stored as "1" or "0"; an auto-connecting, unlisted kit binds "1" and "0".
            statement.bindString(3, if (kit.isAutoConnect) "1" else "0")
            statement.bindString(4, if (kit.isListed) "1" else "0")
            // createdAt and updatedAt are passed through as strings without conversion.
            statement.bindString(5, kit.createdAt)
            statement.bindString(6, kit.updatedAt)
            val result = statement.executeInsert()
            if (result == -1L) throw RuntimeException("SQLiteSaveKits: Could not save kit.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
