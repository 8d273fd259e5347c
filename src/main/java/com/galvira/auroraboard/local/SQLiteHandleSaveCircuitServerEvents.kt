/*
 * Upserts circuit rows from circuit_saved events, mapping each circuit object's nine fields onto
 * the circuits columns inside one transaction. INSERT OR REPLACE replaces any row the new one
 * conflicts with under a table constraint, so when two events in a batch hit the same constraint
 * the later one wins.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleSaveCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val saveCircuitStatement = sqliteDatabase.compileStatement("INSERT OR REPLACE INTO circuits (uuid, name, description, color, user_id, is_public, is_listed, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")

    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val serverEvent = events.getJSONObject(i)

            if (!serverEvent.has("_type")) {
                continue
            }

            when (serverEvent.getString("_type")) {
                "circuit_saved" -> {
                    if (!serverEvent.has("circuit")) {
                        continue
                    }

                    val circuit = serverEvent.getJSONObject("circuit")

                    // All nine fields must be present; a circuit lacking any one is skipped
                    // entirely rather than saved with partial data.
                    if (
                        !circuit.has("uuid") ||
                        !circuit.has("name") ||
                        !circuit.has("description") ||
                        !circuit.has("color") ||
                        !circuit.has("user_id") ||
                        !circuit.has("is_public") ||
                        !circuit.has("is_listed") ||
                        !circuit.has("created_at") ||
                        !circuit.has("updated_at")
                    ) {
                        continue
                    }

                    saveCircuitStatement.clearBindings()
                    saveCircuitStatement.bindString(1, circuit.getString("uuid"))
                    saveCircuitStatement.bindString(2, circuit.getString("name"))
                    saveCircuitStatement.bindString(3, circuit.getString("description"))
                    saveCircuitStatement.bindString(4, circuit.getString("color"))
                    // user_id is read as an int and bound as its decimal text, e.g. 42 becomes
                    // "42".
                    saveCircuitStatement.bindString(5, circuit.getInt("user_id").toString())
                    // Booleans are stored as 1 or 0, so true for is_public binds "1"; getBoolean
                    // also accepts the strings "true" and "false".
                    saveCircuitStatement.bindString(6, if (circuit.getBoolean("is_public")) "1" else "0")
                    saveCircuitStatement.bindString(7, if (circuit.getBoolean("is_listed")) "1" else "0")
                    // Timestamps are copied as the server's strings without parsing.
                    saveCircuitStatement.bindString(8, circuit.getString("created_at"))
                    saveCircuitStatement.bindString(9, circuit.getString("updated_at"))
                    saveCircuitStatement.executeInsert()
                }
            }
        }

        // A JSONException from any event skips this line, and endTransaction then rolls back every
        // circuit saved earlier in the batch.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    saveCircuitStatement.close()
}
