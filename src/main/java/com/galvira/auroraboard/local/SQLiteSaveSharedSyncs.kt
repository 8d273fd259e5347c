/*
 * Writes the last synchronization timestamp for each table name into shared_syncs, all in one
 * transaction with one reused compiled statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.SharedSync

/**
 * Saves all shared syncs, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveSharedSync: Could not save shared sync.
 * @param sqliteDatabase
 * @param sharedSyncs
 */
fun sqliteSaveSharedSyncs(sqliteDatabase: SQLiteDatabase, sharedSyncs: List<SharedSync>) {
    if (sharedSyncs.count() < 1) return

    // If table_name is a unique key, saving the same table again replaces its row, and thus its
    // timestamp, rather than failing.
    val insertSharedSyncStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shared_syncs (table_name, last_synchronized_at) VALUES (?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (sharedSync in sharedSyncs) {
            insertSharedSyncStatement.clearBindings()
            insertSharedSyncStatement.bindString(1, sharedSync.tableName)
            // The timestamp is bound as given, with no parsing or formatting here.
            insertSharedSyncStatement.bindString(2, sharedSync.lastSynchronizedAt)

            if (insertSharedSyncStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveSharedSync: Could not save shared sync.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertSharedSyncStatement.close()
}
