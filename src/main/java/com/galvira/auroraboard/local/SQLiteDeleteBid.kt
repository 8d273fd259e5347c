/*
 * Deletes each listed bid by uuid with one compiled statement that is rebound for every uuid;
 * uuids with no row delete nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

// Function that deletes bids from the database.

fun sqliteDeleteBids(sqliteDatabase: SQLiteDatabase, bidUUIDs: List<String>) {

    val delBidStmt = sqliteDatabase.compileStatement(
        "DELETE FROM bids WHERE uuid = ?"
    )

    for (bidUUID in bidUUIDs) {
        delBidStmt.clearBindings()
        delBidStmt.bindString(1, bidUUID)
        delBidStmt.executeUpdateDelete()
    }

    delBidStmt.close()
}
