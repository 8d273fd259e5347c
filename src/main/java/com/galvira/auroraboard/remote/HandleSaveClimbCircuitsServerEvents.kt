/*
 * Consumes a JSON array of save-climb-circuits server events; may throw JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONArray
import org.json.JSONException

interface HandleSaveClimbCircuitsServerEvents {
    @Throws(JSONException::class)
    fun handleSaveClimbCircuitsServerEvents(serverEvents: JSONArray)
}
