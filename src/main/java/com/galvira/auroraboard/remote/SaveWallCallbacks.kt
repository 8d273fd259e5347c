/*
 * Callbacks for saving a wall; success passes a JSONObject and may throw JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

interface SaveWallCallbacks {
    @Throws(JSONException::class)
    fun onSaveWallSuccess(sync2Data: JSONObject)
    fun onSaveWallUnauthorized()
    fun onSaveWallException()
}
