/*
 * Reads the link rows that attach hold sets to one product size and layout pair, listed or not,
 * into ProductSizeLayoutHoldSet objects.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

fun sqliteReadProductSizeLayoutHoldSets(
    sqliteDatabase: SQLiteDatabase,
    productSizeId: Int,
    layoutId: Int,
): List<ProductSizeLayoutHoldSet> {
    // Without ORDER BY the row order is unspecified. Rows are returned whatever their is_listed
    // value, and the flag is carried on each object.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, set_id, image_filename, is_listed FROM product_sizes_layouts_sets WHERE product_size_id = ? AND layout_id = ?",
        arrayOf(productSizeId.toString(), layoutId.toString()),
    )
    val result = mutableListOf<ProductSizeLayoutHoldSet>()
    if (cursor.moveToFirst()) {
        do {
            // productSizeId and layoutId come from the arguments, which are the values the WHERE
            // clause matched. Only id, set_id, image_filename and is_listed are selected, at
            // indices 0 to 3.
            result.add(
                ProductSizeLayoutHoldSet(
                    id = cursor.getInt(0),
                    productSizeId = productSizeId,
                    layoutId = layoutId,
                    setId = cursor.getInt(1),
                    imageFilename = cursor.getString(2),
                    isListed = cursor.getInt(3) != 0,
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
