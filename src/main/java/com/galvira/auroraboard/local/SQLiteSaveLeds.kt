/*
 * Upserts LED rows into the leds table in one transaction, using one compiled statement for each
 * LED's id, product size, hole and position. An insert that fails throws, and the batch is rolled
 * back as a whole.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Led

fun sqliteSaveLeds(sqliteDatabase: SQLiteDatabase, leds: List<Led>) {
    // An empty list exits early, so no statement is compiled and no transaction is begun.
    if (leds.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO leds (id, product_size_id, hole_id, position) VALUES (?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (led in leds) {
            statement.clearBindings()
            statement.bindString(1, led.id.toString())
            statement.bindString(2, led.productSizeId.toString())
            statement.bindString(3, led.holeId.toString())
            // position is stored as its decimal string, so position 12 binds "12".
            statement.bindString(4, led.position.toString())
            val result = statement.executeInsert()
            if (result == -1L) throw RuntimeException("SQLiteSaveLed: Could not save led.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
