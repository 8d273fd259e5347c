/*
 * Upserts layouts into the layouts table inside one transaction, rebinding a single compiled
 * statement for each layout. A failed row throws before the transaction is marked successful,
 * which discards the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Layout

fun sqliteSaveLayouts(sqliteDatabase: SQLiteDatabase, layouts: List<Layout>) {
    if (layouts.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO layouts (id, product_id, name, instagram_caption, is_mirrored, is_listed, password, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (layout in layouts) {
            statement.clearBindings()
            statement.bindString(1, layout.id.toString())
            statement.bindString(2, layout.productId.toString())
            statement.bindString(3, layout.name)
            statement.bindString(4, layout.instagramCaption)
            // isMirrored and isListed become "1" or "0"; a mirrored, listed layout binds "1" to
            // both columns.
            statement.bindString(5, if (layout.isMirrored) "1" else "0")
            statement.bindString(6, if (layout.isListed) "1" else "0")
            // Android's bindString does not accept null, so a layout without a password is bound
            // with bindNull and stored as SQL NULL.
            if (layout.password == null) statement.bindNull(7) else statement.bindString(7, layout.password)
            statement.bindString(8, layout.createdAt)
            val result = statement.executeInsert()
            // executeInsert returns -1 on failure; throwing here rolls back every layout in this
            // call.
            if (result == -1L) throw RuntimeException("SQLiteSaveLayout: Could not save layout.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
