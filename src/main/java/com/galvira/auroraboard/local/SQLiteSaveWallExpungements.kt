/*
 * Writes wall expungement records, each with a wall UUID, optional creation time and optional
 * rejection reason code, into wall_expungements in one transaction with a reused INSERT OR REPLACE
 * statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.WallExpungement

/**
 * Saves all wall expungements, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveWallExpungement: Could not save wall expungement.
 * @param sqliteDatabase
 * @param wallExpungements
 */
fun sqliteSaveWallExpungements(sqliteDatabase: SQLiteDatabase, wallExpungements: List<WallExpungement>) {
    if (wallExpungements.count() < 1) return

    val insertWallExpungementStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO wall_expungements (wall_uuid, created_at, rejection_reason_code) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (wallExpungement in wallExpungements) {
            insertWallExpungementStatement.clearBindings()
            insertWallExpungementStatement.bindString(1, wallExpungement.wallUUID)
            // When the value is null the safe call yields null and the elvis operator binds SQL
            // NULL; otherwise let binds the string and returns Unit, so bindNull is not reached.
            wallExpungement.createdAt?.let { insertWallExpungementStatement.bindString(2, it) } ?: insertWallExpungementStatement.bindNull(2)
            // The reason code is bound via toString, so a code of 3 is stored as "3", and an
            // absent code as NULL.
            wallExpungement.rejectionReasonCode?.let { insertWallExpungementStatement.bindString(3, it.toString()) } ?: insertWallExpungementStatement.bindNull(3)

            if (insertWallExpungementStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveWallExpungement: Could not save wall expungement.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertWallExpungementStatement.close()
}
