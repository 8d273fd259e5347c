/*
 * Sets rejection_reason_code on walls rows matched by uuid, reusing one compiled statement for all
 * entries inside a single transaction; an empty list returns immediately.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallRejection

fun sqliteUpdateWalls(sqliteDatabase: SQLiteDatabase, wallRejections: List<WallRejection>) {

    if (wallRejections.size < 1) {

        return

    }

    val sqliteUpdateWallsStatement = sqliteDatabase.compileStatement(
        "UPDATE walls SET rejection_reason_code = ? WHERE uuid = ?"
    )

    sqliteDatabase.beginTransaction()

    try {

        for (wallRejection in wallRejections) {

            sqliteUpdateWallsStatement.clearBindings()

            // The code is bound as text via toString. An exception here or in the update skips
            // setTransactionSuccessful, so no entry in the batch is applied.
            sqliteUpdateWallsStatement.bindString(1, wallRejection.rejectionReasonCode.toString())

            sqliteUpdateWallsStatement.bindString(2, wallRejection.uuid)

            sqliteUpdateWallsStatement.executeUpdateDelete()

        }

        sqliteDatabase.setTransactionSuccessful()

    } finally {

        sqliteDatabase.endTransaction()

    }

    sqliteUpdateWallsStatement.close()

}
