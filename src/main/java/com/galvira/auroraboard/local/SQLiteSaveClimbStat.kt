/*
 * Saves one climb stat by passing it as a one-element list to the batch saver.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbStat

fun sqliteSaveClimbStat(sqliteDatabase: SQLiteDatabase, climbStat: ClimbStat) =
    sqliteSaveClimbStats(sqliteDatabase, listOf(climbStat))
