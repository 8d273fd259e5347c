/*
 * Reads difficulty grade rows from the local SQLite database into DifficultyGrade objects, either
 * every row or only the listed ones. Both functions run one raw query and walk the cursor from the
 * first row to the last. They map each column by its position in the SELECT and close the cursor
 * before returning the list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.DifficultyGrade

fun sqliteReadDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {
    // Rows are sorted by difficulty ascending, so list order follows grade order, and no filter is
    // applied.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed FROM difficulty_grades ORDER BY difficulty ASC",
        emptyArray(),
    )
    val result = mutableListOf<DifficultyGrade>()
    // On an empty table moveToFirst returns false, which skips the loop and yields an empty list
    // rather than null.
    if (cursor.moveToFirst()) {
        do {
            // Indices 0 to 3 follow the SELECT order, and is_listed maps any nonzero value to
            // true, so a stored 2 also gives true.
            result.add(
                DifficultyGrade(
                    difficulty = cursor.getInt(0),
                    boulderName = cursor.getString(1),
                    routeName = cursor.getString(2),
                    isListed = cursor.getInt(3) != 0,
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}

fun sqliteReadListedDifficultyGrades(sqliteDatabase: SQLiteDatabase): List<DifficultyGrade> {
    // Only rows whose is_listed equals exactly 1 pass the filter, so every returned grade has
    // isListed true. The ordering is the same as in the unfiltered reader.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed FROM difficulty_grades WHERE is_listed = 1 ORDER BY difficulty ASC",
        emptyArray(),
    )
    val result = mutableListOf<DifficultyGrade>()
    if (cursor.moveToFirst()) {
        do {
            result.add(
                DifficultyGrade(
                    difficulty = cursor.getInt(0),
                    boulderName = cursor.getString(1),
                    routeName = cursor.getString(2),
                    isListed = cursor.getInt(3) != 0,
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
