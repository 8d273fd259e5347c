/*
 * Forwards save-circuit-climbs server events unchanged to the SQLite handler, together with the
 * database held in AllServices, without filtering them.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveCircuitClimbsServerEvents
import com.galvira.auroraboard.remote.HandleSaveCircuitClimbsServerEvents

import org.json.JSONArray

class SaveCircuitClimbsHandler : HandleSaveCircuitClimbsServerEvents {
    override fun handleSaveCircuitClimbsServerEvents(events: JSONArray) {
        sqliteHandleSaveCircuitClimbsServerEvents(AllServices._sqliteDatabase, events)
    }
}
