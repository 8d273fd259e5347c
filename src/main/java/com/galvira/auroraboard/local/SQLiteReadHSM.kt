/*
 * Combines the hsm bit masks of the given hold sets into one mask using bitwise OR.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

fun sqliteReadHSM(sqliteDatabase: SQLiteDatabase, holdSetIds: Set<Int>): Int {
    Log.d("<AuroraBoard>", "<sqliteReadHSM> BEGIN ${holdSetIds.size}")
    // An empty set gives 0 without running a query, and 0 is also the neutral start value for OR.
    if (holdSetIds.size < 1) {
        return 0
    }

    val placeholders = holdSetIds.joinToString(",") { "?" }
    val args = holdSetIds.map { it.toString() }.toTypedArray()
    val sql = "" +
            "SELECT sets.hsm " +
            "FROM sets " +
            "WHERE sets.id IN (" + placeholders + ")"
    val cursor = sqliteDatabase.rawQuery(sql, args)
    var hsm = 0
    if (cursor.moveToFirst()) {
        do {
            val setHSM = cursor.getInt(0)
            // OR merges the masks: sets with 1 and 4 give 5, and overlapping masks such as 3 and 1
            // give 3.
            hsm = hsm or setHSM
        } while (cursor.moveToNext())
    }
    cursor.close()
    return hsm
}
