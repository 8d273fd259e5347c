/*
 * Applies incremental circuit membership changes: climb_removed_from_circuit deletes the single
 * circuits_climbs row for that circuit and climb pair, and climb_added_to_circuit inserts one with
 * its position. Events run in array order within one transaction, so a remove followed by an add
 * of the same pair leaves the row present, while the reverse order removes it.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleSaveClimbCircuitsServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val deleteCircuitClimbsStatement = sqliteDatabase.compileStatement("DELETE FROM circuits_climbs WHERE circuit_uuid = ? AND climb_uuid = ?")
    // INSERT OR IGNORE means an add that conflicts with an existing row under a table constraint
    // keeps the old row and its position instead of updating it.
    val saveCircuitClimbsStatement = sqliteDatabase.compileStatement("INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) VALUES (?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val serverEvent = events.getJSONObject(i)

            if (!serverEvent.has("_type")) {
                continue
            }

            when (serverEvent.getString("_type")) {
                "climb_removed_from_circuit" -> {
                    if (!serverEvent.has("climb_uuid") || !serverEvent.has("circuit_uuid")) {
                        continue
                    }

                    deleteCircuitClimbsStatement.clearBindings()
                    // Bind order follows the WHERE clause, circuit first then climb, even though
                    // the event check lists climb_uuid first.
                    deleteCircuitClimbsStatement.bindString(1, serverEvent.getString("circuit_uuid"))
                    deleteCircuitClimbsStatement.bindString(2, serverEvent.getString("climb_uuid"))
                    deleteCircuitClimbsStatement.executeUpdateDelete()
                }
                "climb_added_to_circuit" -> {
                    if (!serverEvent.has("circuit_uuid") || !serverEvent.has("climb_uuid") || !serverEvent.has("position")) {
                        continue
                    }

                    saveCircuitClimbsStatement.clearBindings()
                    saveCircuitClimbsStatement.bindString(1, serverEvent.getString("circuit_uuid"))
                    saveCircuitClimbsStatement.bindString(2, serverEvent.getString("climb_uuid"))
                    saveCircuitClimbsStatement.bindString(3, serverEvent.getInt("position").toString())
                    saveCircuitClimbsStatement.executeUpdateDelete()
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
