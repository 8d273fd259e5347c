/*
 * Forwards delist-circuit server events as they are to the SQLite handler, together with the
 * database held in AllServices, without any changes.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistCircuitServerEvents
import com.galvira.auroraboard.remote.HandleDelistCircuitServerEvents

import org.json.JSONArray

class DelistCircuitHandler : HandleDelistCircuitServerEvents {
    override fun handleDelistCircuitServerEvents(events: JSONArray) {
        sqliteHandleDelistCircuitServerEvents(AllServices._sqliteDatabase, events)
    }
}
