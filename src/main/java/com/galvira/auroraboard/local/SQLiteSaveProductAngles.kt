/*
 * Writes a batch of product angle records into the products_angles table in one transaction,
 * binding each record's product id and angle to a single reused compiled INSERT OR REPLACE
 * statement.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ProductAngle

/**
 * Saves all product angles, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveProductAngle: Could not save product angle.
 * @param sqliteDatabase
 * @param productAngles
 */
fun sqliteSaveProductAngles(sqliteDatabase: SQLiteDatabase, productAngles: List<ProductAngle>) {
    // An empty list returns before any statement is compiled or any transaction is begun.
    if (productAngles.count() < 1) return

    val insertProductAngleStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO products_angles (product_id, angle) VALUES (?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (productAngle in productAngles) {
            insertProductAngleStatement.clearBindings()
            insertProductAngleStatement.bindString(1, productAngle.productId.toString())
            insertProductAngleStatement.bindString(2, productAngle.angle.toString())

            // executeInsert reports a failed row as -1; throwing skips setTransactionSuccessful,
            // so endTransaction rolls back every row of this batch.
            if (insertProductAngleStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveProductAngle: Could not save product angle.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertProductAngleStatement.close()
}
