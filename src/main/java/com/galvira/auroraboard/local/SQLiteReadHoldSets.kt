/*
 * Returns the hold sets whose ids appear in holdSetIds, each mapped to a HoldSet.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.HoldSet

fun sqliteReadHoldSets(sqliteDatabase: SQLiteDatabase, holdSetIds: Collection<Int>): Set<HoldSet> {
    var statement = "SELECT sets.id, sets.name, sets.hsm FROM sets"

    val cursor = sqliteDatabase.rawQuery(statement, arrayOf())

    val holdSets: MutableSet<HoldSet> = mutableSetOf()
    if (cursor.moveToFirst()) {
        do {
            val id = cursor.getInt(0)
            // Every set row is read and then filtered here in Kotlin rather than in SQL. An empty
            // holdSetIds therefore gives an empty set, and ids with no row are simply left out.
            if (holdSetIds.contains(id)) {
                val name = cursor.getString(1)
                val hsm = cursor.getInt(2)
                val holdSet = HoldSet(id, name, hsm)
                holdSets.add(holdSet)
            }
        } while (cursor.moveToNext())
    }
    cursor.close()
    return holdSets
}
