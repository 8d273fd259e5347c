/*
 * Reads one hole by id into a Hole, or returns null when no row has that id.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Hole

fun sqliteReadHole(sqliteDatabase: SQLiteDatabase, id: Int): Hole? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, name, x, y, mirrored_hole_id, mirror_group " +
                "FROM holes " +
                "WHERE id = ?",
        arrayOf(id.toString())
    )

    var hole: Hole? = null
    if (cursor.moveToFirst()) {
        // This shadows the id parameter with the same value read back from the row.
        val id = cursor.getInt(0)
        val productId = cursor.getInt(1)
        val name = cursor.getString(2)
        val x = cursor.getInt(3)
        val y = cursor.getInt(4)
        // The mirrored hole id is the only column read as nullable, so a hole without a mirror
        // keeps null.
        val mirroredHoleId = if (!cursor.isNull(5)) cursor.getInt(5) else null
        val mirrorGroup = cursor.getInt(6)
        hole = Hole(id, productId, name, x, y, mirroredHoleId, mirrorGroup)
    }
    cursor.close()
    return hole
}
