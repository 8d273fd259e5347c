/*
 * Writes a batch of walls and their hold-set links to the local SQLite database inside one
 * transaction. Three statements are compiled once and rebound for each wall: an upsert of the
 * walls row, a delete of that wall's existing walls_sets rows, then one insert per hold set ID.
 * Each wall's set links are therefore replaced rather than merged. A failed insert throws, which
 * skips setTransactionSuccessful and rolls back the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Wall

fun sqliteSaveWalls(sqliteDatabase: SQLiteDatabase, walls: List<Wall>) {

    // An empty list returns before any statement is compiled or a transaction is opened.
    if (walls.size < 1) {

        return

    }

    // INSERT OR REPLACE removes any row that conflicts on a unique constraint before inserting, so
    // resaving an existing wall overwrites it instead of failing.
    val sqliteSaveWallStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO walls (uuid, user_id, name, product_id, is_adjustable, angle, layout_id, product_size_id, hsm, created_at, rejection_reason_code) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )

    val sqliteDeleteWallSetStatement = sqliteDatabase.compileStatement(
        "DELETE FROM walls_sets WHERE wall_uuid = ?"
    )

    val sqliteSaveWallSetStatement = sqliteDatabase.compileStatement(
        "INSERT INTO walls_sets (wall_uuid, set_id) VALUES (?, ?)"
    )

    sqliteDatabase.beginTransaction()

    try {

        for (wall in walls) {

            // Bindings persist between executions, so they are cleared before each wall. Every
            // numeric and boolean field is bound as text, with isAdjustable written as "1" or "0".
            sqliteSaveWallStatement.clearBindings()

            //bind uuid
            sqliteSaveWallStatement.bindString(1, wall.uuid)

            //bind user_id
            sqliteSaveWallStatement.bindString(2, wall.userId.toString())

            //bind name
            sqliteSaveWallStatement.bindString(3, wall.name)

            //bind product_id
            sqliteSaveWallStatement.bindString(4, wall.productId.toString())

            //bind is_adjustable
            sqliteSaveWallStatement.bindString(5, if (wall.isAdjustable) "1" else "0")

            //bind angle
            sqliteSaveWallStatement.bindString(6, wall.angle.toString())

            //bind layout_id
            sqliteSaveWallStatement.bindString(7, wall.layoutId.toString())

            //bind product_size_id
            sqliteSaveWallStatement.bindString(8, wall.productSizeId.toString())

            //bind hsm
            sqliteSaveWallStatement.bindString(9, wall.hsm.toString())

            //bind created_at
            val createdAt = wall.createdAt

            // Null createdAt and rejectionReasonCode are bound as SQL NULL rather than as the text
            // "null" that toString would produce.
            if (createdAt == null) {

                sqliteSaveWallStatement.bindNull(10)

            } else {

                sqliteSaveWallStatement.bindString(10, createdAt)

            }

            //bind rejection_reason_code
            val rejectionReasonCode = wall.rejectionReasonCode

            if (rejectionReasonCode == null) {

                sqliteSaveWallStatement.bindNull(11)

            } else {

                sqliteSaveWallStatement.bindString(11, rejectionReasonCode.toString())

            }

            // executeInsert returns -1 on failure; the throw leaves the transaction unmarked, so
            // endTransaction rolls back every wall in the batch.
            if (sqliteSaveWallStatement.executeInsert() == -1L) {

                throw RuntimeException("sqliteSaveWall: Could not save wall.")

            }

            //Delete existing wall's set records

            sqliteDeleteWallSetStatement.clearBindings()

            // Deleting the old links first makes the loop below a full replacement: a wall saved
            // with an empty holdSetIds ends up with no walls_sets rows.
            sqliteDeleteWallSetStatement.bindString(1, wall.uuid)

            sqliteDeleteWallSetStatement.executeUpdateDelete()

            for (setID in wall.holdSetIds) {

                sqliteSaveWallSetStatement.clearBindings()

                sqliteSaveWallSetStatement.bindString(1, wall.uuid)

                sqliteSaveWallSetStatement.bindString(2, setID.toString())

                if (sqliteSaveWallSetStatement.executeInsert() == -1L) {

                    throw RuntimeException("sqliteSaveWall: Could not save wall set.")

                }

            }

        }

        // Reached only if every wall and set row was written; endTransaction in finally then
        // commits, or rolls back if an exception skipped this line.
        sqliteDatabase.setTransactionSuccessful()

    } finally {

        sqliteDatabase.endTransaction()

    }

    sqliteSaveWallStatement.close()

    sqliteDeleteWallSetStatement.close()

    sqliteSaveWallSetStatement.close()

}
