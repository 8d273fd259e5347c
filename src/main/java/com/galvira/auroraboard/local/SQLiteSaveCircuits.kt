/*
 * Replaces circuits and their climb memberships from a server JSON batch inside one transaction.
 * For each complete circuit object it first deletes that circuit's circuits_climbs rows and its
 * circuit row by uuid. It then inserts the circuit afresh and adds one circuits_climbs row per
 * listed climb, so memberships absent from the batch do not survive. Presence is checked with has,
 * which is true even for a key that holds a JSON null. Four compiled statements are shared across
 * iterations and are closed after the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

/**
 * Save circuits from a JSON batch, replacing each circuit and its climbs.
 */
fun sqliteSaveCircuits(sqliteDatabase: SQLiteDatabase, circuits: JSONArray) {
    if (circuits.length() < 1) return

    val deleteCircuitClimbsStatement = sqliteDatabase.compileStatement(
        "DELETE FROM circuits_climbs WHERE circuit_uuid = ?"
    )
    val deleteCircuitStatement = sqliteDatabase.compileStatement(
        "DELETE FROM circuits WHERE uuid = ?"
    )
    val saveCircuitStatement = sqliteDatabase.compileStatement(
        "INSERT INTO circuits (uuid, name, " +
            "description, color, user_id, " +
            "is_public, is_listed, created_at, " +
            "updated_at) values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )
    val saveCircuitsClimbs = sqliteDatabase.compileStatement(
        "INSERT INTO circuits_climbs (circuit_uuid, " +
            "climb_uuid, position) " +
            "values (?, ?, ?)"
    )

    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..<circuits.length()) {
            val circuit = circuits.getJSONObject(i)
            // A circuit missing any key is skipped, which leaves its existing local row and climbs
            // untouched.
            if (!circuit.has("uuid") || !circuit.has("name") || !circuit.has("description") ||
                !circuit.has("color") || !circuit.has("user_id") || !circuit.has("is_public") ||
                !circuit.has("is_listed") || !circuit.has("created_at") ||
                !circuit.has("updated_at") || !circuit.has("climbs")
            ) {
                continue
            }
            val uuid = circuit.getString("uuid")

            // Memberships are removed before the circuit itself, and the plain INSERT below relies
            // on the old circuit row already being gone.
            deleteCircuitClimbsStatement.clearBindings()
            deleteCircuitClimbsStatement.bindString(1, uuid)
            deleteCircuitClimbsStatement.executeUpdateDelete()

            deleteCircuitStatement.clearBindings()
            deleteCircuitStatement.bindString(1, uuid)
            deleteCircuitStatement.executeUpdateDelete()

            saveCircuitStatement.clearBindings()
            saveCircuitStatement.bindString(1, uuid)
            saveCircuitStatement.bindString(2, circuit.getString("name"))
            saveCircuitStatement.bindString(3, circuit.getString("description"))
            saveCircuitStatement.bindString(4, circuit.getString("color"))
            saveCircuitStatement.bindString(5, circuit.getInt("user_id").toString())
            saveCircuitStatement.bindString(6, if (circuit.getBoolean("is_public")) "1" else "0")
            saveCircuitStatement.bindString(7, if (circuit.getBoolean("is_listed")) "1" else "0")
            saveCircuitStatement.bindString(8, circuit.getString("created_at"))
            saveCircuitStatement.bindString(9, circuit.getString("updated_at"))
            saveCircuitStatement.executeInsert()

            // The climbs array is the full new membership list, so an empty array leaves the
            // circuit with no climbs.
            val circuitClimbs = circuit.getJSONArray("climbs")
            for (j in 0..<circuitClimbs.length()) {
                val climb = circuitClimbs.getJSONObject(j)
                // A climb entry without uuid or position is skipped, while the rest of the list is
                // still saved.
                if (!climb.has("uuid") || !climb.has("position")) {
                    continue
                }
                saveCircuitsClimbs.clearBindings()
                saveCircuitsClimbs.bindString(1, uuid)
                saveCircuitsClimbs.bindString(2, climb.getString("uuid"))
                // position is read as an int and then bound as text.
                saveCircuitsClimbs.bindString(3, climb.getInt("position").toString())

                saveCircuitsClimbs.executeInsert()
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    deleteCircuitClimbsStatement.close()
    deleteCircuitStatement.close()
    saveCircuitStatement.close()
    saveCircuitsClimbs.close()
}
