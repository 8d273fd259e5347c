/*
 * Builds a full Circuit from three queries: the circuit row matched on both owner and UUID, the
 * owner's username, and the ordered climb UUIDs from circuits_climbs. A missing circuit or a
 * missing user produces null. The helper queries run while the circuit cursor is still open, and
 * that cursor is closed only after the Circuit is built.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.Profile

/**
 * Returns a Profile built from the users row, or null when no row has that id.
 */
private fun sqliteReadProfile(sqliteDatabase: SQLiteDatabase, userID: Int): Profile? {
    val query = "SELECT username FROM users WHERE id = ?"
    val args = arrayOf(userID.toString())
    val cursor = sqliteDatabase.rawQuery(query, args)
    val profile = if (cursor.moveToFirst()) {
        val username = cursor.getString(0)
        Profile(userID, username)
    } else {
        null
    }
    cursor.close()
    return profile
}

private fun sqliteReadCircuitClimbs(sqliteDatabase: SQLiteDatabase, circuitUUID: String): List<CircuitClimb> {
    // ORDER BY position keeps the climbs in circuit order. Only the climb UUID of each link is
    // kept, and a circuit with no links gives an empty list.
    val query = "SELECT climb_uuid FROM circuits_climbs WHERE circuit_uuid = ? ORDER BY position"
    val args = arrayOf(circuitUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val circuitClimbs = mutableListOf<CircuitClimb>()
    if (cursor.moveToFirst()) {
        do {
            val climbUuid = cursor.getString(0)
            circuitClimbs.add(CircuitClimb(climbUuid))
        } while (cursor.moveToNext())
    }
    cursor.close()
    return circuitClimbs
}

fun sqliteReadCircuit(sqliteDatabase: SQLiteDatabase, userID: Int, circuitUUID: String): Circuit? {
    val query = "SELECT name, description, color, is_public, is_listed, created_at FROM circuits WHERE user_id = ? AND uuid = ?"
    val args = arrayOf(userID.toString(), circuitUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val circuit = if (cursor.moveToFirst()) {
        // The profile is read before the climbs, so if the user row is absent the function returns
        // null without querying circuits_climbs.
        val profile = sqliteReadProfile(sqliteDatabase, userID)
        if (profile != null) {
            val circuitClimbs = sqliteReadCircuitClimbs(sqliteDatabase, circuitUUID)
            val name = cursor.getString(0)
            val description = cursor.getString(1)
            val color = cursor.getString(2)
            val isPublic = cursor.getInt(3) != 0
            val isListed = cursor.getInt(4) != 0
            val createdAt = cursor.getString(5)
            Circuit(
                circuitUUID,
                name,
                description,
                color,
                isPublic,
                isListed,
                createdAt,
                circuitClimbs,
                profile
            )
        } else {
            null
        }
    } else {
        null
    }
    cursor.close()
    return circuit
}
