/*
 * Records a wall uuid in wall_expungements; INSERT OR IGNORE skips the row instead of throwing
 * when it would break a table constraint.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

internal fun sqliteExpungeWall(sqliteDatabase: SQLiteDatabase, wallUUID: String) {
    val saveWallExpungementStatement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO wall_expungements (wall_uuid) VALUES (?)")
    saveWallExpungementStatement.clearBindings()
    saveWallExpungementStatement.bindString(1, wallUUID)
    saveWallExpungementStatement.executeInsert()
    saveWallExpungementStatement.close()
}
