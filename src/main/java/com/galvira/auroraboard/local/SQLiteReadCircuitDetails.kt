/*
 * Lists summary details of a user's listed circuits, either all of them or only those that contain
 * a given climb. Both overloads map rows the same way into CircuitDetails.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.CircuitDetails

fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int): List<CircuitDetails> {
    // Unlisted circuits are excluded by is_listed = 1. With no ORDER BY, row order is whatever
    // SQLite returns.
    val query = "SELECT uuid, name, description, color, is_public FROM circuits WHERE is_listed = 1 AND user_id = ?"
    val args = arrayOf(userId.toString())
    val cursor = sqliteDatabase.rawQuery(query, args)
    val circuits = mutableListOf<CircuitDetails>()
    // No matching circuits leaves moveToFirst false and returns an empty list. is_public becomes
    // true for any nonzero value.
    if (cursor.moveToFirst()) {
        do {
            val uuid = cursor.getString(0)
            val name = cursor.getString(1)
            val description = cursor.getString(2)
            val color = cursor.getString(3)
            val isPublic = cursor.getInt(4) != 0
            val circuit = CircuitDetails(
                uuid,
                name,
                description,
                color,
                isPublic
            )
            circuits.add(circuit)
        } while (cursor.moveToNext())
    }
    cursor.close()
    return circuits
}

fun sqliteReadCircuitDetails(sqliteDatabase: SQLiteDatabase, userId: Int, climbUUID: String): List<CircuitDetails> {
    // The inner join yields one row per circuits_climbs link. A circuit that holds this climb is
    // returned once per link to it, and circuits without the climb are dropped.
    val query = "SELECT circuits.uuid, circuits.name, circuits.description, circuits.color, circuits.is_public FROM circuits INNER JOIN circuits_climbs ON circuits.uuid = circuits_climbs.circuit_uuid WHERE circuits.is_listed = 1 AND circuits.user_id = ? AND circuits_climbs.climb_uuid = ?"
    val args = arrayOf(userId.toString(), climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val circuits = mutableListOf<CircuitDetails>()
    if (cursor.moveToFirst()) {
        do {
            val uuid = cursor.getString(0)
            val name = cursor.getString(1)
            val description = cursor.getString(2)
            val color = cursor.getString(3)
            val isPublic = cursor.getInt(4) != 0
            val circuit = CircuitDetails(
                uuid,
                name,
                description,
                color,
                isPublic
            )
            circuits.add(circuit)
        } while (cursor.moveToNext())
    }
    cursor.close()
    return circuits
}
