/*
 * Upserts user records and resynchronizes each user's permission list inside one transaction. For
 * each user it first tries an UPDATE by id and falls back to a plain INSERT only when no row
 * changed, then deletes that user's permission rows and inserts the current ones. Four compiled
 * statements are reused across users and closed after the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.User

/**
 * Updates or inserts all users and replaces their permissions
 *
 * @throws RuntimeException sqliteSaveUsers: Could not save user.
 * @throws RuntimeException sqliteSaveUsers: Could not save user's permission.
 * @param sqliteDatabase
 * @param users
 */
fun sqliteSaveUsers(sqliteDatabase: SQLiteDatabase, users: List<User>) {

    if (users.count() < 1) return

    // Update-then-insert keeps the existing users row in place rather than deleting and recreating
    // it as INSERT OR REPLACE would.
    val updateUserStatement = sqliteDatabase.compileStatement("UPDATE users SET username = ?, created_at = ? WHERE id = ?")
    val insertUserStatement = sqliteDatabase.compileStatement("INSERT INTO users (id, username, created_at) VALUES (?, ?, ?)")

    val deleteUserPermissionsStatement = sqliteDatabase.compileStatement("DELETE FROM user_permissions WHERE user_id = ?")
    val insertUserPermissionStatement = sqliteDatabase.compileStatement("INSERT INTO user_permissions (user_id, name) VALUES (?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        // If the same id appears twice in users, the later entry's name, date and permissions are
        // what remain after the loop.
        for (user in users) {
            updateUserStatement.clearBindings()
            updateUserStatement.bindString(1, user.username)
            updateUserStatement.bindString(2, user.createdAt)
            updateUserStatement.bindString(3, user.id.toString())

            // Insert the user when no existing row was updated
            if (updateUserStatement.executeUpdateDelete() < 1) {
                insertUserStatement.clearBindings()
                insertUserStatement.bindString(1, user.id.toString())
                insertUserStatement.bindString(2, user.username)
                insertUserStatement.bindString(3, user.createdAt)

                if (insertUserStatement.executeInsert() == -1L) throw RuntimeException("sqliteSaveUsers: Could not save user.")
            }

            // Delete previous permissions
            deleteUserPermissionsStatement.clearBindings()
            // Deleting then reinserting makes the stored permissions match user.permissions
            // exactly: a user saved with a and b who previously had c ends with just a and b, and
            // an empty list leaves none.
            deleteUserPermissionsStatement.bindString(1, user.id.toString())
            deleteUserPermissionsStatement.executeUpdateDelete()

            // Insert current permissions
            for (permission in user.permissions) {
                insertUserPermissionStatement.clearBindings()
                insertUserPermissionStatement.bindString(1, user.id.toString())
                insertUserPermissionStatement.bindString(2, permission)

                if (insertUserPermissionStatement.executeInsert() == -1L) throw RuntimeException("sqliteSaveUsers: Could not save user's permission.")
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertUserPermissionStatement.close()
    deleteUserPermissionsStatement.close()
    insertUserStatement.close()
    updateUserStatement.close()
}
