/*
 * Module-internal callbacks for saving a climb; success passes a JSONObject and may throw
 * JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

internal interface SaveClimbCallbacks {
    @Throws(JSONException::class)
    fun onSaveClimbSuccess(sync2Data: JSONObject)
    fun onSaveClimbUnauthorized()
    fun onSaveClimbException()
}
