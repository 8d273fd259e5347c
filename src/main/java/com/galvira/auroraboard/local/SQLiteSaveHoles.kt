/*
 * Upserts holes into the holes table in one transaction, binding each hole's fields onto a single
 * reused statement. Any failed insert throws, and the entire batch is rolled back.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Hole

fun sqliteSaveHoles(sqliteDatabase: SQLiteDatabase, holes: List<Hole>) {
    if (holes.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO holes (id, product_id, name, x, y, mirrored_hole_id, mirror_group) VALUES (?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (hole in holes) {
            statement.clearBindings()
            statement.bindString(1, hole.id.toString())
            statement.bindString(2, hole.productId.toString())
            statement.bindString(3, hole.name)
            statement.bindString(4, hole.x.toString())
            statement.bindString(5, hole.y.toString())
            // Kotlin's toString on a null value gives the text "null", so without this check a
            // hole with no mirror would be stored as the string "null" instead of SQL NULL.
            if (hole.mirroredHoleId == null) statement.bindNull(6) else statement.bindString(6, hole.mirroredHoleId.toString())
            statement.bindString(7, hole.mirrorGroup.toString())
            val result = statement.executeInsert()
            // A result of -1 means the insert failed, and throwing here undoes every hole written
            // so far in this call.
            if (result == -1L) throw RuntimeException("sqliteSaveHole: Could not save hole.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    statement.close()
}
