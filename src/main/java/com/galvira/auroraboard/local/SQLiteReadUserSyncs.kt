/*
 * Reads one user's sync records from user_syncs and returns an empty list when the user has none.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.UserSync

fun sqliteReadUserSyncs(sqliteDatabase: SQLiteDatabase, userId: Int): List<UserSync> {
    val query = "SELECT " +
            "table_name, " +
            "last_synchronized_at " +
            "FROM user_syncs " +
            "WHERE user_id = ?"

    val arguments: Array<String> = arrayOf(userId.toString())

    val cursor: Cursor = sqliteDatabase.rawQuery(query, arguments)

    val userSyncs: MutableList<UserSync> = mutableListOf()

    if (cursor.moveToFirst()) {
        do {
            val tableName = cursor.getString(0)
            val lastSynchronizedAt = cursor.getString(1)

            // userId comes from the argument rather than a column; it still matches each row
            // because the query filters on user_id.
            userSyncs.add(UserSync(userId, tableName, lastSynchronizedAt))
        } while (cursor.moveToNext())
    }

    cursor.close()

    return userSyncs
}
