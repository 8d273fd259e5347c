/*
 * Computes the bounding box of the holes under the given placements, and returns null when the
 * list is empty or no placement matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Edges

fun sqliteReadEdges(sqliteDatabase: SQLiteDatabase, placementIds: List<Int>): Edges? {
    // Returning early here also avoids building an IN clause with no placeholders.
    if (placementIds.size < 1) {
        return null
    }

    var minX: Int? = null
    var maxX: Int? = null
    var minY: Int? = null
    var maxY: Int? = null

    val placeholders = placementIds.joinToString(",") { "?" }
    val args = placementIds.map { it.toString() }.toTypedArray()
    val sql = "" +
            "SELECT holes.x, holes.y " +
            "FROM holes " +
            "INNER JOIN placements ON holes.id == placements.hole_id " +
            "WHERE placements.id IN (" + placeholders + ")"
    val cursor = sqliteDatabase.rawQuery(sql, args)
    if (cursor.moveToFirst()) {
        do {
            val x = cursor.getInt(0)
            val y = cursor.getInt(1)
            // Each bound starts as null, is set from the first row and then widened. Holes at (4,
            // 8) and (12, 2) give minX 4, maxX 12, minY 2 and maxY 8.
            if (minX == null || x < minX) {
                minX = x
            }
            if (maxX == null || maxX < x) {
                maxX = x
            }
            if (minY == null || y < minY) {
                minY = y
            }
            if (maxY == null || maxY < y) {
                maxY = y
            }
        } while (cursor.moveToNext())
    }
    cursor.close()
    // The four bounds are set together, so they are either all null, when there are no rows, or
    // all non-null.
    if (minX != null && maxX != null && minY != null && maxY != null) {
        return Edges(minX, maxX, minY, maxY)
    }
    return null
}
