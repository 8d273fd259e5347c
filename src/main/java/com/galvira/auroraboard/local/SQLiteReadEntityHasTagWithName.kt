/*
 * Reports whether a listed tag with the given name exists for an entity and user, returning true
 * as soon as the query yields any row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadEntityHasTagWithName(
    sqliteDatabase: SQLiteDatabase,
    entityUUID: String,
    userId: Int,
    name: String
): Boolean {
    val whereClause = "" +
            "SELECT 1 " +
            "FROM tags " +
            "WHERE entity_uuid = ? " +
            "AND user_id = ? " +
            "AND name = ? " +
            "AND is_listed = 1"
    val whereArgs = arrayOf(entityUUID, userId.toString(), name)
    val cursor = sqliteDatabase.rawQuery(whereClause, whereArgs)
    val result = cursor.moveToFirst()
    cursor.close()
    return result
}
