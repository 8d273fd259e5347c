/*
 * Applies circuit_delisted events by setting is_listed to 0 on the matching circuit row, all
 * inside one transaction so the batch commits together.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleDelistCircuitServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val markCircuitAsDelistedStatement = sqliteDatabase.compileStatement("UPDATE circuits SET is_listed = 0 WHERE uuid = ?")

    // If getJSONObject or getString throws on a malformed event, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls back every update made so far.
    sqliteDatabase.beginTransaction()

    try {
        for (i in 0 until events.length()) {
            val serverEvent = events.getJSONObject(i)

            // Untyped events, other event types, and circuit_delisted events lacking circuit_uuid
            // are passed over.
            if (!serverEvent.has("_type")) {
                continue
            }

            when (serverEvent.getString("_type")) {
                "circuit_delisted" -> {
                    if (!serverEvent.has("circuit_uuid")) {
                        continue
                    }

                    markCircuitAsDelistedStatement.clearBindings()
                    markCircuitAsDelistedStatement.bindString(1, serverEvent.getString("circuit_uuid"))
                    markCircuitAsDelistedStatement.executeUpdateDelete()
                }
            }
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }

    markCircuitAsDelistedStatement.close()
}
