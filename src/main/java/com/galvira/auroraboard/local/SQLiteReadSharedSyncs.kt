/*
 * Loads every row of shared_syncs, with no filter, into SharedSync objects that hold the table
 * name and its last sync time as the raw stored string.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.SharedSync

fun sqliteReadSharedSyncs(sqliteDatabase: SQLiteDatabase): List<SharedSync> {
    val query = "SELECT " +
            "table_name, " +
            "last_synchronized_at " +
            "FROM shared_syncs"

    val cursor: Cursor = sqliteDatabase.rawQuery(query, arrayOf<String>())

    val sharedSyncs: MutableList<SharedSync> = mutableListOf()

    // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
    // returned.
    if (cursor.moveToFirst()) {
        do {
            val tableName = cursor.getString(0)
            val lastSynchronizedAt = cursor.getString(1)

            sharedSyncs.add(
                SharedSync(
                    tableName,
                    lastSynchronizedAt
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()

    return sharedSyncs
}
