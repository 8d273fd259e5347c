/*
 * Builds and runs wall queries that share one FROM, join and grouping setup and differ only in
 * their filters. buildSelectWallsFromAndWhere creates the base builder, and each public reader
 * adds its own joins, WHERE and ORDER BY clauses. selectWallsHelper then appends the fixed column
 * list, runs the query and maps each row to a Wall. Grouping by walls.uuid collapses the multiple
 * rows the left joins produce into one row per wall.
 */
package com.galvira.auroraboard.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Wall

private fun buildSelectWallsFromAndWhere(): SQLSelectBuilder {
    val sqlSelectBuilder = SQLSelectBuilder()

    sqlSelectBuilder.appendFrom(SQLClause(" walls "))
    // The LEFT JOIN keeps walls that belong to no set; for those walls the group_concat is NULL.
    sqlSelectBuilder.appendFrom(SQLClause(" LEFT JOIN walls_sets ON walls.uuid = walls_sets.wall_uuid "))
    sqlSelectBuilder.appendGroupBy(SQLClause("walls.uuid"))

    return sqlSelectBuilder
}

private fun selectWallsHelper(sqliteDatabase: SQLiteDatabase, sqlSelectBuilder: SQLSelectBuilder): List<Wall> {
    // Columns are appended in a fixed order because the mapping below reads them by index 0 to 11.
    // Adding or moving a column means updating those indices.
    sqlSelectBuilder.appendColumn(SQLClause("walls.uuid"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.user_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.name"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.product_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.is_adjustable"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.angle"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.layout_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.product_size_id"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.hsm"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.created_at"))
    sqlSelectBuilder.appendColumn(SQLClause("walls.rejection_reason_code"))
    sqlSelectBuilder.appendColumn(SQLClause("group_concat(walls_sets.set_id)"))

    val sqlQuery: String = sqlSelectBuilder.sql
    val sqlArgs: Array<String> = sqlSelectBuilder.values.toTypedArray()

    val cursor: Cursor = sqliteDatabase.rawQuery(sqlQuery, sqlArgs)

    val walls: MutableList<Wall> = mutableListOf()

    if (cursor.moveToFirst()) {
        do {
            // group_concat returns the set ids as one comma-separated string, so "3,7" becomes {3,
            // 7}. NULL means the wall has no sets and gives an empty set.
            val setIds: Set<Int> =
                if (cursor.isNull(11)) setOf()
                else {
                    val setIdsAsString = cursor.getString(11)
                    val setIdsAsList = setIdsAsString.split(",")

                    setIdsAsList.map { it.toInt() }.toSet()
                }

            // The Wall is built positionally from the cursor. is_adjustable counts as true only
            // when its stored integer is 1, and columns 9 and 10 keep NULL as null.
            walls.add(
                Wall(
                    cursor.getString(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                    cursor.getInt(4) == 1,
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getInt(8),
                    null,
                    if (cursor.isNull(9)) null else cursor.getString(9),
                    if (cursor.isNull(10)) null else cursor.getInt(10),
                    setIds
                )
            )
        } while (cursor.moveToNext())
    }

    cursor.close()

    return walls
}

fun sqliteReadWall(sqliteDatabase: SQLiteDatabase, wallUUID: String): Wall? {
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()

    // Grouping by uuid yields at most one row for each uuid, and firstOrNull returns null when no
    // wall matches.
    sqlSelectBuilder.appendWhere(SQLClause(" walls.uuid = ? ", listOf(wallUUID)))

    val walls: List<Wall> = selectWallsHelper(sqliteDatabase, sqlSelectBuilder)

    return walls.firstOrNull()
}

fun sqliteReadListedWalls(sqliteDatabase: SQLiteDatabase, userId: Int): List<Wall> {
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()

    // Paired with the IS NULL filter, this join drops every wall that has any wall_expungements
    // row. The remaining walls of the user are sorted by name.
    sqlSelectBuilder.appendFrom(SQLClause(" LEFT JOIN wall_expungements ON walls.uuid = wall_expungements.wall_uuid "))
    sqlSelectBuilder.appendWhere(SQLClause(" wall_expungements.wall_uuid IS NULL "))
    sqlSelectBuilder.appendWhere(SQLClause(" walls.user_id = ? ", listOf(userId.toString())))
    sqlSelectBuilder.appendOrderBy(SQLClause(" walls.name ASC "))

    return selectWallsHelper(sqliteDatabase, sqlSelectBuilder)
}

fun sqliteReadWallsForSync(sqliteDatabase: SQLiteDatabase, userId: Int): List<Wall> {
    val sqlSelectBuilder = buildSelectWallsFromAndWhere()

    // Selects the user's walls that have no created_at and no rejection_reason_code.
    sqlSelectBuilder.appendWhere(SQLClause(" walls.created_at IS NULL "))
    sqlSelectBuilder.appendWhere(SQLClause(" walls.rejection_reason_code IS NULL "))
    sqlSelectBuilder.appendWhere(SQLClause(" walls.user_id = ? ", listOf(userId.toString())))

    return selectWallsHelper(sqliteDatabase, sqlSelectBuilder)
}
