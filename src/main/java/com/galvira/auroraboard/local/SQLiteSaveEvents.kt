/*
 * Replays circuit-membership events from JSON into circuits_climbs, in array order, inside one
 * transaction. The _type of each event chooses one of three cases: the whole climb list of a
 * circuit is replaced, one climb is removed, or one climb is added. Unknown types, and events that
 * lack a key they need, are skipped. Because the events are applied in order, a later event in the
 * same batch can undo an earlier one. Any exception rolls back the whole batch, and the finally
 * block closes all four statements.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

// Function that saves events to the database.

fun sqliteSaveEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {

    // An empty array returns before any statement is compiled or any transaction begins.
    if (events.length() < 1) {
        return
    }

    val delCircuitClimbsStmt = sqliteDatabase.compileStatement(
        "DELETE FROM circuits_climbs WHERE circuit_uuid = ?"
    )

    // With OR IGNORE, a row that breaks a constraint of the table is skipped and the insert does
    // not fail.
    val insertCircuitClimbStmt = sqliteDatabase.compileStatement(
        "INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) " +
                "VALUES (?, ?, ?)"
    )

    val delCircuitClimbStmt = sqliteDatabase.compileStatement(
        "DELETE FROM circuits_climbs WHERE circuit_uuid = ? AND climb_uuid = ?"
    )

    val insertCircuitClimbStmtSingle = sqliteDatabase.compileStatement(
        "INSERT OR IGNORE INTO circuits_climbs (circuit_uuid, climb_uuid, position) " +
                "VALUES (?, ?, ?)"
    )

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0..<events.length()) {
            val event: JSONObject = events.getJSONObject(i)

            if (!event.has("_type")) {
                continue
            }

            val eventType: String = event.getString("_type")

            when (eventType) {

                "circuit_climbs_saved" -> {
                    if (!event.has("circuit_uuid") || !event.has("climbs")) {
                        // Inside the when, continue moves on to the next event in the outer loop.
                        continue
                    }

                    val circuitUUID: String = event.getString("circuit_uuid")
                    val climbs: JSONArray = event.getJSONArray("climbs")

                    // Clearing the circuit first makes the saved list a replacement rather than a
                    // merge. If the circuit held A, B and C and the event lists B and D, the
                    // circuit ends with B and D. An empty climbs array leaves the circuit empty.
                    delCircuitClimbsStmt.clearBindings()
                    delCircuitClimbsStmt.bindString(1, circuitUUID)
                    delCircuitClimbsStmt.executeUpdateDelete()

                    for (j in 0..<climbs.length()) {
                        val climb: JSONObject = climbs.getJSONObject(j)

                        if (
                            !climb.has("uuid") ||
                            !climb.has("position")
                        ) {
                            // The circuit has already been cleared, so a climb entry without uuid
                            // or position is simply left out of it.
                            continue
                        }

                        insertCircuitClimbStmt.clearBindings()
                        insertCircuitClimbStmt.bindString(1, circuitUUID)
                        insertCircuitClimbStmt.bindString(2, climb.getString("uuid"))
                        // The position is bound as text; for example 3 is bound as "3".
                        insertCircuitClimbStmt.bindString(3, climb.getInt("position").toString())
                        // The returned row count is ignored, so a row skipped by OR IGNORE goes
                        // unnoticed.
                        insertCircuitClimbStmt.executeUpdateDelete()
                    }

                }

                "climb_removed_from_circuit" -> {
                    if (
                        !event.has("climb_uuid") ||
                        !event.has("circuit_uuid")
                    ) {
                        continue
                    }

                    delCircuitClimbStmt.clearBindings()
                    delCircuitClimbStmt.bindString(1, event.getString("circuit_uuid"))
                    delCircuitClimbStmt.bindString(2, event.getString("climb_uuid"))
                    // Removes only that one circuit and climb pair; if the pair is absent, nothing
                    // changes.
                    delCircuitClimbStmt.executeUpdateDelete()
                }

                "climb_added_to_circuit" -> {
                    if (
                        !event.has("circuit_uuid") ||
                        !event.has("climb_uuid") ||
                        !event.has("position")
                    ) {
                        continue
                    }

                    // Nothing is deleted first, so the other entries of the circuit are kept.
                    insertCircuitClimbStmtSingle.clearBindings()
                    insertCircuitClimbStmtSingle.bindString(1, event.getString("circuit_uuid"))
                    insertCircuitClimbStmtSingle.bindString(2, event.getString("climb_uuid"))
                    insertCircuitClimbStmtSingle.bindString(3, event.getInt("position").toString())
                    insertCircuitClimbStmtSingle.executeUpdateDelete()
                }
            }
        }

        // Without this call, endTransaction would undo every event in the batch.
        sqliteDatabase.setTransactionSuccessful()

    } finally {
        sqliteDatabase.endTransaction()
        delCircuitClimbsStmt.close()
        insertCircuitClimbStmt.close()
        delCircuitClimbStmt.close()
        insertCircuitClimbStmtSingle.close()
    }
}
