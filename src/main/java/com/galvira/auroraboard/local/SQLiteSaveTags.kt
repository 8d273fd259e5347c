/*
 * Writes tag records, each with an entity UUID, user id, name and listed flag, into tags in one
 * transaction.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Tag

/**
 * Saves all tags, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveTags: Could not save tag.
 * @param sqliteDatabase
 * @param tags
 */
fun sqliteSaveTags(sqliteDatabase: SQLiteDatabase, tags: List<Tag>) {
    if (tags.count() < 1) return

    // REPLACE INTO is SQLite shorthand for INSERT OR REPLACE, so it behaves like the statements in
    // the other save functions: a conflicting row is deleted and the new one inserted.
    val insertTagStatement = sqliteDatabase.compileStatement("REPLACE INTO tags (entity_uuid, user_id, name, is_listed) VALUES (?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (tag in tags) {
            insertTagStatement.clearBindings()
            insertTagStatement.bindString(1, tag.entityUUID)
            insertTagStatement.bindString(2, tag.userID.toString())
            insertTagStatement.bindString(3, tag.name)
            insertTagStatement.bindString(4, if (tag.isListed) "1" else "0")

            // Any failure rolls back every tag in the batch.
            if (insertTagStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveTags: Could not save tag.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertTagStatement.close()
}
