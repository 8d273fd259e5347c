/*
 * Passes delist-ascent server events unchanged to the SQLite handler, using the database held in
 * AllServices; no filtering happens here.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.sqliteHandleDelistAscentServerEvents
import com.galvira.auroraboard.remote.HandleDelistAscentServerEvents

import org.json.JSONArray

class DelistAscentHandler : HandleDelistAscentServerEvents {
    override fun handleDelistAscentServerEvents(events: JSONArray) {
        sqliteHandleDelistAscentServerEvents(AllServices._sqliteDatabase, events)
    }
}
