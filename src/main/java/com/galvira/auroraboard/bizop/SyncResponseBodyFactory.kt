/*
 * Turns a raw response string into a SyncResponseBody, or throws JSONException.
 */
package com.galvira.auroraboard.bizop

import org.json.JSONException

interface SyncResponseBodyFactory {
    @Throws(JSONException::class)
    fun execute(body : String) : SyncResponseBody
}
