/*
 * Gives every climb on one layout a fresh RANDOM() value in climb_random_positions through a
 * single INSERT OR REPLACE ... SELECT run inside a transaction, so repeated calls overwrite
 * earlier positions for those climbs.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteShuffleClimbs(sqliteDatabase: SQLiteDatabase, layoutID: Int) {

    val sqliteShuffleClimbStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climb_random_positions SELECT climbs.uuid, RANDOM() FROM climbs WHERE climbs.layout_id = ?"
    )

    sqliteDatabase.beginTransaction()

    try {

        sqliteShuffleClimbStatement.clearBindings()

        sqliteShuffleClimbStatement.bindString(1, layoutID.toString())

        // executeUpdateDelete returns the number of affected rows, so a layout with zero climbs is
        // not treated as an error.
        if (sqliteShuffleClimbStatement.executeUpdateDelete() < 0) {

            throw RuntimeException("sqliteShuffleClimbs: Could not shuffle climbs.")

        }

        sqliteDatabase.setTransactionSuccessful()

    } finally {

        sqliteDatabase.endTransaction()

        sqliteShuffleClimbStatement.close()
    }

}
