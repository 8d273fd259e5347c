/*
 * Forwards save-climb-circuits server events unchanged to the SQLite handler, together with the
 * database held in AllServices, without filtering them.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveClimbCircuitsServerEvents
import com.galvira.auroraboard.remote.HandleSaveClimbCircuitsServerEvents

import org.json.JSONArray

class SaveClimbCircuitsHandler : HandleSaveClimbCircuitsServerEvents {
    override fun handleSaveClimbCircuitsServerEvents(events: JSONArray) {
        sqliteHandleSaveClimbCircuitsServerEvents(AllServices._sqliteDatabase, events)
    }
}
