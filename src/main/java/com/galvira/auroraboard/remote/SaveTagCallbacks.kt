/*
 * Module-internal callbacks for saving a tag; success passes a JSONObject and may throw
 * JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

internal interface SaveTagCallbacks {
    @Throws(JSONException::class)
    fun onSaveTagSuccess(sync2Data: JSONObject)
    fun onSaveTagUnauthorized()
    fun onSaveTagException()
}
