/*
 * Module-internal callbacks for delisting a climb; success passes a JSONObject and may throw
 * JSONException, otherwise unauthorized or exception.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

internal interface DelistClimbCallbacks {
    @Throws(JSONException::class)
    fun onDelistClimbSuccess(sync2Data: JSONObject)
    fun onDelistClimbUnauthorized()
    fun onDelistClimbException()
}
