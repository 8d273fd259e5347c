/*
 * Passes save-circuit server events directly to the SQLite handler, using the database held in
 * AllServices; no processing happens here.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitServerEvents

import org.json.JSONArray

class SaveCircuitHandler : HandleSaveCircuitServerEvents {
    override fun handleSaveCircuitServerEvents(events: JSONArray) {
        sqliteHandleSaveCircuitServerEvents(AllServices._sqliteDatabase, events)
    }
}
