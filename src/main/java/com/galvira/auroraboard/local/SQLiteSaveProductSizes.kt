/*
 * Stores product size records, including the four edge values, name, description, image file and
 * position, into product_sizes in a single transaction. One compiled statement is cleared and
 * rebound per record, and any failed insert aborts and rolls back the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductSize

/**
 * Saves all product sizes, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveProductSize: Could not save product size.
 * @param sqliteDatabase
 * @param productSizes
 */
fun sqliteSaveProductSizes(sqliteDatabase: SQLiteDatabase, productSizes: List<ProductSize>) {
    if (productSizes.count() < 1) return

    val insertProductSizeStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO product_sizes (id, product_id, edge_left, edge_right, edge_bottom, edge_top, name, description, image_filename, position, is_listed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (productSize in productSizes) {
            // Bindings are cleared before each row so no value from the previous size can carry
            // over into a parameter that is left unbound.
            insertProductSizeStatement.clearBindings()
            insertProductSizeStatement.bindString(1, productSize.id.toString())
            insertProductSizeStatement.bindString(2, productSize.productId.toString())
            // Edges are bound via toString, so a value such as 12 becomes the text "12"; SQLite
            // converts it if the column has numeric affinity.
            insertProductSizeStatement.bindString(3, productSize.edgeLeft.toString())
            insertProductSizeStatement.bindString(4, productSize.edgeRight.toString())
            insertProductSizeStatement.bindString(5, productSize.edgeBottom.toString())
            insertProductSizeStatement.bindString(6, productSize.edgeTop.toString())
            insertProductSizeStatement.bindString(7, productSize.name)
            insertProductSizeStatement.bindString(8, productSize.description)
            insertProductSizeStatement.bindString(9, productSize.imageFilename)
            insertProductSizeStatement.bindString(10, productSize.position.toString())
            insertProductSizeStatement.bindString(11, if (productSize.isListed) "1" else "0")

            if (insertProductSizeStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveProductSize: Could not save product size.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        // Runs whether or not an exception was thrown, committing only if setTransactionSuccessful
        // was reached.
        sqliteDatabase.endTransaction()
    }

    insertProductSizeStatement.close()
}
