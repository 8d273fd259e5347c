/*
 * Looks up the grade row for one difficulty value and maps it to a DifficultyGrade, or returns
 * null when no row matches.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.DifficultyGrade

fun sqliteReadDifficultyGrade(sqliteDatabase: SQLiteDatabase, difficulty: Int): DifficultyGrade? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT difficulty, boulder_name, route_name, is_listed FROM difficulty_grades " +
                "WHERE difficulty = ?",
        arrayOf(difficulty.toString())
    )

    var difficultyGrade: DifficultyGrade? = null
    if (cursor.moveToFirst()) {
        val diff = cursor.getInt(0)
        val boulderName = cursor.getString(1)
        val routeName = cursor.getString(2)
        // Any nonzero is_listed counts as listed, so both 1 and 2 give true.
        val isListed = cursor.getInt(3) != 0

        difficultyGrade = DifficultyGrade(diff, boulderName, routeName, isListed)
    }
    cursor.close()
    return difficultyGrade
}
