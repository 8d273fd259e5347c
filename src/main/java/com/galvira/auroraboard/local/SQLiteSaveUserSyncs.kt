/*
 * Writes the last synchronization timestamp of each user id and table name pair into user_syncs
 * inside a single transaction, reusing one compiled statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.UserSync

/**
 * Saves all user syncs, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveUserSync: Could not save user sync.
 * @param sqliteDatabase
 * @param userSyncs
 */
fun sqliteSaveUserSyncs(sqliteDatabase: SQLiteDatabase, userSyncs: List<UserSync>) {
    if (userSyncs.count() < 1) return

    val insertUserSyncStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO user_syncs (user_id, table_name, last_synchronized_at) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (userSync in userSyncs) {
            insertUserSyncStatement.clearBindings()
            // The user id is bound as text, while the table name and timestamp are passed through
            // unchanged.
            insertUserSyncStatement.bindString(1, userSync.userId.toString())
            insertUserSyncStatement.bindString(2, userSync.tableName)
            insertUserSyncStatement.bindString(3, userSync.lastSynchronizedAt)

            // A -1 result aborts the loop; the finally block then ends the transaction without
            // commit, discarding earlier rows.
            if (insertUserSyncStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveUserSync: Could not save user sync.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertUserSyncStatement.close()
}
