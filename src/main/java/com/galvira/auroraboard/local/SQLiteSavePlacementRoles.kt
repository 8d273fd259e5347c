package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.PlacementRole

/**
 * Upserts placement roles into the placement_roles table within one transaction, rebinding one
 * compiled statement for each role. If any insert fails, the thrown exception prevents
 * setTransactionSuccessful, so endTransaction discards every role from this call.
 */
fun sqliteSavePlacementRoles(sqliteDatabase: SQLiteDatabase, placementRoles: List<PlacementRole>) {
    if (placementRoles.size < 1) return

    val statement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO placement_roles (id, product_id, position, name, full_name, led_color, screen_color) VALUES (?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()
    try {
        for (role in placementRoles) {
            statement.clearBindings()
            statement.bindString(1, role.id.toString())
            statement.bindString(2, role.productId.toString())
            statement.bindString(3, role.position.toString())
            statement.bindString(4, role.name.toString())
            statement.bindString(5, role.fullName.toString())
            // Both colors are written with toString, so the stored text is whatever form these
            // values have in the model.
            statement.bindString(6, role.ledColor.toString())
            statement.bindString(7, role.screenColor.toString())
            val result = statement.executeInsert()
            // -1 signals a failed insert; throwing here leaves the table as it was before the
            // call.
            if (result == -1L) throw RuntimeException("SQLiteSavePlacementRole: Could not save placementRole.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    // The statement is closed only after the transaction has ended.
    statement.close()
}
