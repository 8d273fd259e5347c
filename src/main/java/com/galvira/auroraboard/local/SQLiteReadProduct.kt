/*
 * Fetches one product by id and returns null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Product

fun sqliteReadProduct(
    sqliteDatabase: SQLiteDatabase,
    id: Int,
): Product? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, name, is_listed, min_count_in_frame, max_count_in_frame FROM products WHERE id = ?",
        arrayOf(id.toString()),
    )
    var result: Product? = null
    if (cursor.moveToFirst()) {
        // NULL values in min_count_in_frame and max_count_in_frame stay null, so a missing bound
        // remains distinct from zero. is_listed maps any nonzero value to true.
        result = Product(
            id = cursor.getInt(0),
            name = cursor.getString(1),
            isListed = cursor.getInt(2) != 0,
            minCountInFrame = if (cursor.isNull(3)) null else cursor.getInt(3),
            maxCountInFrame = if (cursor.isNull(4)) null else cursor.getInt(4),
        )
    }
    cursor.close()
    return result
}
