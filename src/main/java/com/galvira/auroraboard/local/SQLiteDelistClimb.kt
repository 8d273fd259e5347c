/*
 * Marks climbs as delisted by setting is_listed to 0 for each given uuid, keeping the rows; one
 * compiled statement is rebound per id, and missing uuids update nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

internal fun sqliteDelistClimb(sqliteDatabase: SQLiteDatabase, climbUUIDs: List<String>) {
    val markClimbAsDelistedStatement = sqliteDatabase.compileStatement("UPDATE climbs SET is_listed = 0 WHERE uuid = ?")

    for (climbUUID in climbUUIDs) {
        markClimbAsDelistedStatement.clearBindings()
        markClimbAsDelistedStatement.bindString(1, climbUUID)
        markClimbAsDelistedStatement.executeUpdateDelete()
    }

    markClimbAsDelistedStatement.close()
}
