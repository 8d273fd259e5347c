/*
 * Finds the placement on the wall's layout whose hole lies nearest to the point (x, y). The search
 * is limited to the wall's hold sets, to holes inside the product size's edges when that size is
 * found, and to one mirror group when one is given. Every "?" added to whereClause has a matching
 * whereArgs.add in the same order, and the single row returned becomes the Placement or null.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.Wall

fun sqliteReadClosestPlacement(
    sqliteDatabase: SQLiteDatabase,
    wall: Wall,
    mirrorGroup: Int?,
    x: Float,
    y: Float
): Placement? {
    val whereArgs: MutableList<String> = mutableListOf()

    var whereClause = " placements.layout_id = ? "
    whereArgs.add(wall.layoutId.toString())

    // Hold set ids:
    whereClause += " AND holds.set_id IN ("
    val inHoldSetIds = ArrayList<String>()
    // Each hold set id gets one placeholder, so the count of "?" matches the ids bound here.
    for (holdSetId in wall.holdSetIds) {
        inHoldSetIds.add("?")
        whereArgs.add(holdSetId.toString())
    }
    whereClause += inHoldSetIds.joinToString(",")
    whereClause += ") "

    // Edges:
    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)
    if (productSize != null) {
        // Strict comparisons leave out holes lying exactly on an edge. When no product size is
        // read, there is no edge filter at all.
        whereClause += " AND ? < holes.x "
        whereArgs.add(productSize.edgeLeft.toString())
        whereClause += " AND holes.x < ? "
        whereArgs.add(productSize.edgeRight.toString())
        whereClause += " AND ? < holes.y "
        whereArgs.add(productSize.edgeBottom.toString())
        whereClause += " AND holes.y < ? "
        whereArgs.add(productSize.edgeTop.toString())
    }

    // Mirror group.
    if (mirrorGroup != null) {
        whereClause += " AND holes.mirror_group = ? "
        whereArgs.add(mirrorGroup.toString())
    }

    // The calculated distance:
    whereClause += " " +
            "ORDER BY " +
            " ((holes.x - ?) * (holes.x - ?) + (holes.y - ?) * (holes.y - ?)) ASC " +
            " LIMIT 1"
    // Sorting by squared distance ranks holes the same as true distance without a square root. For
    // a point (10, 20) and a hole at (13, 24) the key is 9 + 16 = 25. These four arguments are
    // added last because the ORDER BY placeholders come after every WHERE placeholder.
    whereArgs.add(x.toString())
    whereArgs.add(x.toString())
    whereArgs.add(y.toString())
    whereArgs.add(y.toString())

    var statement = "SELECT "
    statement += "placements.id, placements.layout_id, placements.hole_id, "
    statement += "placements.hold_id, placements.rotation, "
    statement += "placements.default_placement_role_id "
    statement += "FROM placements "
    statement += "INNER JOIN holes ON placements.hole_id = holes.id "
    statement += "INNER JOIN holds ON placements.hold_id = holds.id "
    statement += "WHERE "
    statement += whereClause

    val cursor = sqliteDatabase.rawQuery(statement, whereArgs.toTypedArray())

    var placement: Placement? = null
    if (cursor.moveToFirst()) {
        val id = cursor.getInt(0)
        val layoutId = cursor.getInt(1)
        val holeId = cursor.getInt(2)
        val holdId = cursor.getInt(3)
        val rotation = cursor.getInt(4)
        // A null default role stays null rather than being read as an integer.
        val defaultPlacementRoleId = if (!cursor.isNull(5)) cursor.getInt(5) else null

        placement = Placement(
            id,
            layoutId,
            holeId,
            holdId,
            rotation,
            defaultPlacementRoleId
        )
    }
    cursor.close()
    return placement
}
