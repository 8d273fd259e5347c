/*
 * Upserts hold sets into the sets table inside one transaction, with one compiled statement that
 * is rebound for each set. If any row fails, an exception is thrown and nothing from the batch is
 * kept.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.HoldSet

fun sqliteSaveHoldSets(sqliteDatabase: SQLiteDatabase, holdSets: List<HoldSet>) {
    if (holdSets.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO sets (id, name, hsm) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (set in holdSets) {
            statement.clearBindings()
            statement.bindString(1, set.id.toString())
            statement.bindString(2, set.name)
            // Numeric fields are bound as decimal strings, so an hsm of 3 binds "3".
            statement.bindString(3, set.hsm.toString())
            val result = statement.executeInsert()
            // A return value of -1 means the row was not written, so throwing here rolls back the
            // sets already inserted.
            if (result == -1L) throw RuntimeException("sqliteSaveHoldSets: Could not save hold set.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
