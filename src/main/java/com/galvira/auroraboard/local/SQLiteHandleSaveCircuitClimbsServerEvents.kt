/*
 * Replaces the climb list of each circuit named in circuit_climbs_saved events: existing
 * circuits_climbs rows for that circuit are deleted, then one row per listed climb is inserted
 * with its position. All events are applied in one transaction, so a throw from malformed JSON
 * rolls back the whole batch.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleSaveCircuitClimbsServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val deleteCircuitClimbsStatement = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ?")
    val saveCircuitClimbsStatement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val serverEvent = events.getJSONObject(i)

            if (!serverEvent.has("_type")) {
                continue
            }

            when (serverEvent.getString("_type")) {
                "circuit_climbs_saved" -> {
                    if (!serverEvent.has("circuit_uuid") || !serverEvent.has("climbs")) {
                        continue
                    }

                    val circuitUUID = serverEvent.getString("circuit_uuid")
                    val circuitClimbs = serverEvent.getJSONArray("climbs")

                    // Deleting first makes the event a full replacement: a climb dropped from the
                    // server list disappears locally, and an event with an empty climbs array
                    // leaves the circuit with no rows.
                    deleteCircuitClimbsStatement.clearBindings()
                    deleteCircuitClimbsStatement.bindString(1, circuitUUID)
                    deleteCircuitClimbsStatement.executeUpdateDelete()

                    for (j in 0 until circuitClimbs.length()) {
                        val circuitClimb = circuitClimbs.getJSONObject(j)

                        // Entries missing uuid or position are skipped without undoing the delete,
                        // so the circuit keeps only the complete entries.
                        if (!circuitClimb.has("uuid") || !circuitClimb.has("position")) {
                            continue
                        }

                        val climbUUID = circuitClimb.getString("uuid")
                        // Position is read as an int and bound as text, e.g. 3 becomes "3"; a
                        // non-numeric value makes getInt throw.
                        val position = circuitClimb.getInt("position").toString()

                        saveCircuitClimbsStatement.clearBindings()
                        saveCircuitClimbsStatement.bindString(1, circuitUUID)
                        saveCircuitClimbsStatement.bindString(2, climbUUID)
                        saveCircuitClimbsStatement.bindString(3, position)
                        saveCircuitClimbsStatement.executeUpdateDelete()
                    }
                }
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    deleteCircuitClimbsStatement.close()
    saveCircuitClimbsStatement.close()
}
