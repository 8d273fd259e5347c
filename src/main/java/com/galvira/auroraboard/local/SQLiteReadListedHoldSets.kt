/*
 * Loads the hold sets configured for one product size and layout pair, ordered by set id, by
 * joining the sets table with the product_sizes_layouts_sets link table.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.HoldSet

fun sqliteReadListedHoldSets(
    sqliteDatabase: SQLiteDatabase,
    productSizeId: Int,
    layoutId: Int,
): List<HoldSet> {
    // The inner join drops sets that have no link row. It returns a set twice if two link rows
    // name the same size, layout and set. Both ids are bound as strings because rawQuery takes
    // only String arguments.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT sets.id, sets.name, sets.hsm FROM sets INNER JOIN product_sizes_layouts_sets ON sets.id = product_sizes_layouts_sets.set_id WHERE product_sizes_layouts_sets.product_size_id = ? AND product_sizes_layouts_sets.layout_id = ? ORDER BY sets.id ASC",
        arrayOf(productSizeId.toString(), layoutId.toString()),
    )
    val result = mutableListOf<HoldSet>()
    if (cursor.moveToFirst()) {
        do {
            result.add(
                HoldSet(
                    id = cursor.getInt(0),
                    name = cursor.getString(1),
                    hsm = cursor.getInt(2),
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
