/*
 * Lists the angles of the product behind a climb's layout, sorted from lowest to highest. It gets
 * them by joining climbs to layouts and then to products_angles.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadListedAnglesForClimb(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<Int> {
    val cursor = sqliteDatabase.rawQuery(
        "" +
                "SELECT angle FROM products_angles " +
                "INNER JOIN layouts ON products_angles.product_id = layouts.product_id " +
                "INNER JOIN climbs ON layouts.id = climbs.layout_id " +
                "WHERE climbs.uuid = ? " +
                "ORDER BY angle ASC" +
                "",
        arrayOf(climbUUID)
    )

    // An unknown climb UUID gives an empty list rather than null.
    val angles: MutableList<Int> = mutableListOf()
    if (cursor.moveToFirst()) {
        do {
            val angle = cursor.getInt(0)
            angles.add(angle)
        } while (cursor.moveToNext())
    }

    cursor.close()
    return angles
}
