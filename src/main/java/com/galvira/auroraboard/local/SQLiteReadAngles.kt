/*
 * Returns the angles listed for a product in products_angles, smallest first; a product with no
 * rows yields an empty list rather than null.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

internal fun sqliteReadAngles(sqliteDatabase: SQLiteDatabase, productId: Int): List<Int> {
    val cursor = sqliteDatabase.rawQuery("SELECT angle FROM products_angles WHERE products_angles.product_id = ? ORDER BY angle ASC", arrayOf(productId.toString()))

    val angles = mutableListOf<Int>()

    if (cursor.moveToFirst()) {
        do {
            angles.add(cursor.getInt(0))
        } while (cursor.moveToNext())
    } 

    cursor.close()

    return angles
}
