/*
 * Writes rejection reason codes onto local ascents rows matched by uuid, all in one transaction
 * with a single update statement reused for every entry. An empty list returns before anything is
 * compiled.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.AscentRejection

fun sqliteUpdateAscents(sqliteDatabase: SQLiteDatabase, ascentRejections: List<AscentRejection>) {

    if (ascentRejections.size < 1) {

        return

    }

    val sqliteUpdateAscentsStatement = sqliteDatabase.compileStatement(
        "UPDATE ascents SET rejection_reason_code = ? WHERE uuid = ?"
    )

    sqliteDatabase.beginTransaction()

    try {

        for (ascentRejection in ascentRejections) {

            sqliteUpdateAscentsStatement.clearBindings()

            sqliteUpdateAscentsStatement.bindString(1, ascentRejection.rejectionReasonCode.toString())

            sqliteUpdateAscentsStatement.bindString(2, ascentRejection.uuid)

            // The affected row count is ignored, so a uuid with no local row is skipped silently
            // instead of failing the batch.
            sqliteUpdateAscentsStatement.executeUpdateDelete()

        }

        sqliteDatabase.setTransactionSuccessful()

    } finally {

        sqliteDatabase.endTransaction()
    }

    sqliteUpdateAscentsStatement.close()

}
