/*
 * Callbacks for saving a bid; success passes a JSONObject and may throw JSONException.
 */
package com.galvira.auroraboard.remote

import org.json.JSONException
import org.json.JSONObject

interface SaveBidCallbacks {
    @Throws(JSONException::class)
    fun onSaveBidSuccess(sync2Data: JSONObject)
    fun onSaveBidUnauthorized()
    fun onSaveBidException()
}
