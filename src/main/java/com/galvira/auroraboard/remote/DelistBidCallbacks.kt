/*
 * Callback contract for a delist-bid request: success delivers a JSONObject and may throw
 * JSONException, otherwise unauthorized or exception.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

interface DelistBidCallbacks {
    @Throws(JSONException::class)
    fun onDelistBidSuccess(sync2Data: JSONObject)
    fun onDelistBidUnauthorized()
    fun onDelistBidException()
}
