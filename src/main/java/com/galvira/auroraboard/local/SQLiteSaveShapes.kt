/*
 * Writes shape id and name pairs into shapes within one transaction, reusing a single compiled
 * INSERT OR REPLACE statement for each row.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Shape

/**
 * Saves all shapes, replacing existing rows
 *
 * @throws RuntimeException SQLiteSaveShape: Could not save shape.
 * @param sqliteDatabase
 * @param shapes
 */
fun sqliteSaveShapes(sqliteDatabase: SQLiteDatabase, shapes: List<Shape>) {
    // Nothing is compiled or opened for an empty list.
    if (shapes.count() < 1) return

    val insertShapeStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO shapes (id, name) VALUES (?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (shape in shapes) {
            insertShapeStatement.clearBindings()
            insertShapeStatement.bindString(1, shape.id.toString())
            insertShapeStatement.bindString(2, shape.name)

            // Throwing here leaves the transaction unmarked, so endTransaction undoes the shapes
            // already inserted in this call.
            if (insertShapeStatement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveShape: Could not save shape.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    insertShapeStatement.close()
}
