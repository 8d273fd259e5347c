/*
 * Reads one layout by id into a Layout, or returns null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Layout

fun sqliteReadLayout(sqliteDatabase: SQLiteDatabase, id: Int): Layout? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT product_id, name, instagram_caption, is_mirrored, is_listed, password, created_at " +
                "FROM layouts WHERE id = ?" +
                "",
        arrayOf(id.toString())
    )

    var layout: Layout? = null
    if (cursor.moveToFirst()) {
        val productId = cursor.getInt(0)
        val name = cursor.getString(1)
        val instagramCaption = cursor.getString(2)
        // The flags are compared as text against "0", so "0" gives false and any other text gives
        // true.
        val isMirrored = cursor.getString(3) != "0"
        val isListed = cursor.getString(4) != "0"
        val password = if (!cursor.isNull(5)) cursor.getString(5) else null
        val createdAt = cursor.getString(6)

        // The id comes from the argument rather than the row, since the WHERE clause fixes it. A
        // missing password stays null.
        layout = Layout(
            id,
            productId,
            name,
            instagramCaption,
            isMirrored,
            isListed,
            password,
            createdAt
        )
    }
    cursor.close()
    return layout
}
