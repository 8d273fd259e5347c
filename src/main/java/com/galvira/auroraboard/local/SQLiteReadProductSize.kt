/*
 * Fetches one product size by id, including unlisted ones, and returns null when the id is not
 * found.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

fun sqliteReadProductSize(
    sqliteDatabase: SQLiteDatabase,
    id: Int,
): ProductSize? {
    // id is not selected because the argument already holds it, so every index here is one lower
    // than in the list readers. product_id is at 0 and is_listed is at 9.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position, is_listed FROM product_sizes WHERE id = ?",
        arrayOf(id.toString()),
    )
    var result: ProductSize? = null
    if (cursor.moveToFirst()) {
        // isListed is read from the row rather than assumed, because this query applies no
        // is_listed filter.
        result = ProductSize(
            id = id,
            productId = cursor.getInt(0),
            edgeLeft = cursor.getInt(1),
            edgeRight = cursor.getInt(2),
            edgeBottom = cursor.getInt(3),
            edgeTop = cursor.getInt(4),
            name = cursor.getString(5),
            description = cursor.getString(6),
            imageFilename = cursor.getString(7),
            position = cursor.getInt(8),
            isListed = cursor.getInt(9) != 0,
        )
    }
    cursor.close()
    return result
}
