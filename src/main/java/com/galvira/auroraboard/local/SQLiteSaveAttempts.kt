/*
 * Writes a list of Attempt models into the attempts table in one transaction, replacing any row
 * that conflicts on a unique key. A failed insert throws, so the transaction ends without being
 * marked successful and no attempt from the list is kept.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Attempt

/**
 * Save attempts in a single transaction.
 */
fun sqliteSaveAttempts(sqliteDatabase: SQLiteDatabase, attempts: List<Attempt>) {
    if (attempts.size < 1) return

    val saveAttemptStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO attempts (id, position, " +
            "name) VALUES (?, ?, ?)"
    )

    sqliteDatabase.beginTransaction()
    try {
        for (attempt in attempts) {
            // The single statement is reused, so bindings are cleared for each attempt.
            saveAttemptStatement.clearBindings()
            saveAttemptStatement.bindString(1, attempt.id.toString())
            saveAttemptStatement.bindString(2, attempt.position.toString())
            saveAttemptStatement.bindString(3, attempt.name)

            val newId = saveAttemptStatement.executeInsert()
            if (newId == -1L)
                throw RuntimeException("SQLiteSaveAttempt: Could not save attempt.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    saveAttemptStatement.close()
}
