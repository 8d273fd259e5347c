/*
 * Hands save-ascent server events straight to the SQLite handler, using the database held in
 * AllServices; nothing is transformed here.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleSaveAscentServerEvents
import com.galvira.auroraboard.remote.HandleSaveAscentServerEvents

import org.json.JSONArray

class SaveAscentHandler : HandleSaveAscentServerEvents {
    override fun handleSaveAscentServerEvents(events: JSONArray) {
        sqliteHandleSaveAscentServerEvents(AllServices._sqliteDatabase, events)
    }
}
