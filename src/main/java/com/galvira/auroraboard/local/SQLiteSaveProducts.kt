/*
 * Writes product records into products in one transaction, mapping the listed flag to 1 or 0 and
 * the optional frame count limits to NULL when absent.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Product

/**
 * Saves all products, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveProduct: Could not save product.
 * @param sqliteDatabase
 * @param products
 */
fun sqliteSaveProducts(sqliteDatabase: SQLiteDatabase, products: List<Product>) {
    if (products.count() < 1) return

    val insertProductStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products (id, name, is_listed, min_count_in_frame, max_count_in_frame) VALUES (?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (product in products) {
            insertProductStatement.clearBindings()
            insertProductStatement.bindString(1, product.id.toString())
            insertProductStatement.bindString(2, product.name)
            insertProductStatement.bindString(3, if (product.isListed) "1" else "0")

            // A null minimum or maximum count is stored as SQL NULL rather than the text that
            // toString would give for null; for example a product with minCountInFrame 2 and no
            // maximum stores "2" and NULL.
            if (product.minCountInFrame == null) insertProductStatement.bindNull(4) else insertProductStatement.bindString(4, product.minCountInFrame.toString())
            if (product.maxCountInFrame == null) insertProductStatement.bindNull(5) else insertProductStatement.bindString(5, product.maxCountInFrame.toString())

            // A -1 row id signals failure and rolls the batch back through the finally block.
            if (insertProductStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveProduct: Could not save product.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertProductStatement.close()
}
