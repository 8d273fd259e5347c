/*
 * Callbacks for delisting a wall; only success carries data, a JSONObject whose handler may throw
 * JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

interface DelistWallCallbacks {
    @Throws(JSONException::class)
    fun onDelistWallSuccess(sync2Data: JSONObject)
    fun onDelistWallUnauthorized()
    fun onDelistWallException()
}
