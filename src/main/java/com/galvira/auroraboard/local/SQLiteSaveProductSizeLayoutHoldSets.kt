/*
 * Writes product size layout hold set records into product_sizes_layouts_sets inside one
 * transaction, so the batch is stored wholly or not at all. Each record is bound column by column
 * to one compiled INSERT OR REPLACE statement that is reused for every row and closed after the
 * transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet

/**
 * Saves all product size layout hold sets, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveProductSizeLayoutHoldSet: Could not save productSizeLayoutHoldSet.
 * @param sqliteDatabase
 * @param productSizeLayoutHoldSets
 */
fun sqliteSaveProductSizeLayoutHoldSets(sqliteDatabase: SQLiteDatabase, productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) {
    if (productSizeLayoutHoldSets.count() < 1) return

    // When a row's values hit a uniqueness or primary key conflict, REPLACE deletes the clashing
    // row before inserting, so the newest data wins.
    val insertProductSizeLayoutHoldSetStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes_layouts_sets (id, product_size_id, layout_id, set_id, image_filename, is_listed) VALUES (?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (productSizeLayoutHoldSet in productSizeLayoutHoldSets) {
            insertProductSizeLayoutHoldSetStatement.clearBindings()
            insertProductSizeLayoutHoldSetStatement.bindString(1, productSizeLayoutHoldSet.id.toString())
            insertProductSizeLayoutHoldSetStatement.bindString(2, productSizeLayoutHoldSet.productSizeId.toString())
            insertProductSizeLayoutHoldSetStatement.bindString(3, productSizeLayoutHoldSet.layoutId.toString())
            insertProductSizeLayoutHoldSetStatement.bindString(4, productSizeLayoutHoldSet.setId.toString())
            insertProductSizeLayoutHoldSetStatement.bindString(5, productSizeLayoutHoldSet.imageFilename)
            // The boolean is stored as the text 1 or 0; numeric ids are likewise bound as text and
            // left to the column's type affinity.
            insertProductSizeLayoutHoldSetStatement.bindString(6, if (productSizeLayoutHoldSet.isListed) "1" else "0")

            if (insertProductSizeLayoutHoldSetStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveProductSizeLayoutHoldSet: Could not save productSizeLayoutHoldSet.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertProductSizeLayoutHoldSetStatement.close()
}
