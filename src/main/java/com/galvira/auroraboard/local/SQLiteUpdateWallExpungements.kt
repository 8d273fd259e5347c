/*
 * Applies rejection reason codes to wall_expungements rows matched by wall_uuid, in one
 * transaction with one compiled statement rebound for each entry. Nothing is done for an empty
 * list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.WallExpungementRejection

fun sqliteUpdateWallExpungements(sqliteDatabase: SQLiteDatabase, wallExpungementRejections: List<WallExpungementRejection>) {

    if (wallExpungementRejections.size < 1) {

        return

    }

    val sqliteUpdateWallExpungementsStatement = sqliteDatabase.compileStatement(
        "UPDATE wall_expungements SET rejection_reason_code = ? WHERE wall_uuid = ?"
    )

    sqliteDatabase.beginTransaction()

    try {

        for (wallExpungementRejection in wallExpungementRejections) {

            sqliteUpdateWallExpungementsStatement.clearBindings()

            sqliteUpdateWallExpungementsStatement.bindString(1, wallExpungementRejection.rejectionReasonCode.toString())

            // Matching on wall_uuid updates every expungement row for that wall. A uuid with no
            // row changes nothing and raises no error.
            sqliteUpdateWallExpungementsStatement.bindString(2, wallExpungementRejection.wallUUID)

            sqliteUpdateWallExpungementsStatement.executeUpdateDelete()

        }

        sqliteDatabase.setTransactionSuccessful()

    } finally {

        sqliteDatabase.endTransaction()

    }

    sqliteUpdateWallExpungementsStatement.close()

}
