/*
 * Reads the listed sizes of one product into ProductSize objects, ordered by their position
 * column.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

fun sqliteReadListedProductSizes(
    sqliteDatabase: SQLiteDatabase,
    productId: Int,
): List<ProductSize> {
    // A row must have is_listed equal to 1 and the given product_id, so a product with no listed
    // sizes yields an empty list. The product id is bound as a string argument.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position FROM product_sizes WHERE is_listed = 1 AND product_id = ? ORDER BY position ASC",
        arrayOf(productId.toString()),
    )
    val result = mutableListOf<ProductSize>()
    if (cursor.moveToFirst()) {
        do {
            // The indices follow the SELECT order. id is 0 and product_id is 1. The edges left,
            // right, bottom and top are 2 to 5, and name, description, image_filename and position
            // are 6 to 9. is_listed is not selected, so isListed is fixed to true to match the
            // filter.
            result.add(
                ProductSize(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    edgeLeft = cursor.getInt(2),
                    edgeRight = cursor.getInt(3),
                    edgeBottom = cursor.getInt(4),
                    edgeTop = cursor.getInt(5),
                    name = cursor.getString(6),
                    description = cursor.getString(7),
                    imageFilename = cursor.getString(8),
                    position = cursor.getInt(9),
                    isListed = true,
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
