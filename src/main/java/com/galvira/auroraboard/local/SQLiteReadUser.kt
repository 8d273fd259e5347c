/*
 * Looks up one user by id. Only when that row exists does it attach the permission names from
 * user_permissions for the same id; a missing user yields null, and no permission query runs.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.User

/**
 * Collects the permission names for the id into a set, so duplicate rows collapse into one entry,
 * and no rows give an empty set.
 */
private fun sqliteReadUserPermissions(sqliteDatabase: SQLiteDatabase, id: Int): MutableSet<String> {
    val query = "SELECT " +
            "name " +
            "FROM user_permissions " +
            "WHERE user_id = ?"

    val arguments: Array<String> = arrayOf(id.toString())

    val cursor: Cursor = sqliteDatabase.rawQuery(query, arguments)

    val permissions: MutableSet<String> = mutableSetOf()

    if (cursor.moveToFirst()) {
        do {
            val name = cursor.getString(0)

            permissions.add(name)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return permissions
}

fun sqliteReadUser(sqliteDatabase: SQLiteDatabase, id: Int): User? {
    val query = "SELECT " +
            "username, " +
            "created_at " +
            "FROM users " +
            "WHERE id = ?"

    val arguments: Array<String> = arrayOf(id.toString())

    val cursor: Cursor = sqliteDatabase.rawQuery(query, arguments)

    var user: User? = null

    // Only the first matching row is read, and the permissions query runs while this cursor is
    // still open.
    if (cursor.moveToFirst()) {
        val username = cursor.getString(0)
        val createdAt = cursor.getString(1)
        val permissions = sqliteReadUserPermissions(sqliteDatabase, id)

        user = User(id, username, createdAt, permissions)
    }

    cursor.close()

    return user
}
