/*
 * Deletes ascent rows by uuid, reusing one compiled statement for every id in the list; an empty
 * list runs no delete, and unknown uuids match nothing.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

internal fun sqliteDeleteAscents(sqliteDatabase: SQLiteDatabase, ascentUUIDs: List<String>) {
    val deleteAscentsStatement = sqliteDatabase.compileStatement("DELETE FROM ascents WHERE uuid = ?")

    for (ascentUUID in ascentUUIDs) {
        deleteAscentsStatement.clearBindings()
        deleteAscentsStatement.bindString(1, ascentUUID)
        deleteAscentsStatement.executeUpdateDelete()
    }

    deleteAscentsStatement.close()
}
