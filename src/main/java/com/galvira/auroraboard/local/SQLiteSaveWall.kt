/*
 * Saves one wall by wrapping it in a single-element list for sqliteSaveWalls.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Wall

/**
 * Saves a single wall
 */
fun sqliteSaveWall(sqliteDatabase: SQLiteDatabase, wall: Wall) {
    sqliteSaveWalls(sqliteDatabase, listOf(wall))
}
