/*
 * Marks a climb as unlisted by PUTting the JSON body {"is_listed":false} to the climb's is_listed
 * path through the shared API server helper. The result is true only when the first element of the
 * returned pair equals 200. IO and JSON exceptions reach the caller unchanged.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.net.APIServer

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
fun centralServerDelistClimb(apiServer: APIServer, token: String, climbUUID: String): Boolean {
    val json = JSONObject()
    json.put("is_listed", false)

    val path = "/v1/climbs/$climbUUID/is_listed"
    val data = json.toString()
    val contentType = "application/json"

    val statusCode = apiServer.put(path, token, contentType, data).first
    return statusCode == 200
}
