/*
 * Upserts holds into the holds table within a single transaction, reusing one compiled statement
 * for every hold. A failed insert throws, which skips setTransactionSuccessful, so the whole list
 * is rolled back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Hold

fun sqliteSaveHolds(sqliteDatabase: SQLiteDatabase, holds: List<Hold>) {
    // When the list is empty, the function returns before compiling the statement or starting a
    // transaction.
    if (holds.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO holds (id, set_id, shape_id) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (hold in holds) {
            statement.clearBindings()
            statement.bindString(1, hold.id.toString())
            // The hold's holdSetId is written to the set_id column.
            statement.bindString(2, hold.holdSetId.toString())
            statement.bindString(3, hold.shapeId.toString())
            val result = statement.executeInsert()
            if (result == -1L) throw RuntimeException("SQLiteSaveHold: Could not save hold.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
