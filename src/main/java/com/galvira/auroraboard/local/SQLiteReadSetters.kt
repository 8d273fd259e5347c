/*
 * Counts the climbs per setter username for one wall and returns a Setter with that count for each
 * username that has matching climbs. A SQLSelectBuilder collects the columns, filters and
 * grouping. Its sql and values then feed a single rawQuery, and the rows are mapped in cursor
 * order, which has no ORDER BY to fix it.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Wall

fun sqliteReadSetters(sqliteDatabase: SQLiteDatabase, wall: Wall, listed: Boolean): List<Setter> {
    val sqlSelectBuilder = SQLSelectBuilder()

    sqlSelectBuilder.appendColumn(SQLClause(" setter_username "))
    sqlSelectBuilder.appendColumn(SQLClause(" count(*) "))

    sqlSelectBuilder.appendFrom(SQLClause(" climbs "))

    // When the wall's product size is found, a climb must lie strictly inside all four of its
    // edges. When it is null, climbs are not limited by size at all.
    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)

    if (productSize != null) {
        sqlSelectBuilder.appendWhere(SQLClause(" (? < climbs.edge_left) ", listOf(productSize.edgeLeft.toString())))
        sqlSelectBuilder.appendWhere(SQLClause(" (climbs.edge_right < ?) ", listOf(productSize.edgeRight.toString())))
        sqlSelectBuilder.appendWhere(SQLClause(" (? < climbs.edge_bottom) ", listOf(productSize.edgeBottom.toString())))
        sqlSelectBuilder.appendWhere(SQLClause(" (climbs.edge_top < ?) ", listOf(productSize.edgeTop.toString())))
    }

    sqlSelectBuilder.appendWhere(SQLClause(" (climbs.layout_id = ?) ", listOf(wall.layoutId.toString())))
    // Keeps only climbs whose hsm bits are a subset of the wall's. With wall hsm 5, a climb with
    // hsm 4 passes (4 & 5 = 4), but a climb with hsm 2 fails (2 & 5 = 0, not 2).
    sqlSelectBuilder.appendWhere(SQLClause(" ((climbs.hsm & ?) = climbs.hsm) ", listOf(wall.hsm.toString())))

    if (listed)
        sqlSelectBuilder.appendWhere(SQLClause(" (is_listed = 1) "))

    sqlSelectBuilder.appendGroupBy(SQLClause(" setter_username "))

    val sqlQuery: String = sqlSelectBuilder.sql
    val sqlArgs: Array<String> = sqlSelectBuilder.values.toTypedArray()

    val cursor: Cursor = sqliteDatabase.rawQuery(sqlQuery, sqlArgs)

    val setters: MutableList<Setter> = mutableListOf()

    if (cursor.moveToFirst()) {
        do {
            val username = cursor.getString(0)
            val numberOfClimbs = cursor.getInt(1)
            setters.add(Setter(username, numberOfClimbs))
        } while (cursor.moveToNext())
    }

    cursor.close()

    return setters;
}
