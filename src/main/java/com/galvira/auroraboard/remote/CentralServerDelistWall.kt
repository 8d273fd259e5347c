/*
 * Asks the server to remove a wall by UUID with a form-encoded POST that carries the session and
 * app-check cookies. On 200 the JSON body is parsed and handed to onDelistWallSuccess, and 401
 * calls onDelistWallUnauthorized. Any other status is rethrown, so it ends in
 * onDelistWallException alongside I/O and JSON errors.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.net.readResponseBody
import com.galvira.auroraboard.net.writeRequestBody
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

fun centralServerDelistWall(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    wallUUID: String,
    callbacks: DelistWallCallbacks
) {
    var connection: HttpURLConnection? = null
    // Because this is outside the try, a malformed domain propagates to the caller and no callback
    // fires.
    val url = URL("https://${domain}/walls/delete")

    try {
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        val requestBody = urlencode("uuid", wallUUID)
        writeRequestBody(connection, requestBody)

        val responseCode = connection.responseCode
        when (responseCode) {
            200 -> {
                val response = JSONObject(readResponseBody(connection))
                callbacks.onDelistWallSuccess(response)
            }
            401 -> {
                callbacks.onDelistWallUnauthorized()
            }
            else -> {
                // The throw exists only to send the status to the catch below.
                throw RuntimeException("Unsupported response status \"$responseCode\".")
            }
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistWall> Caught exception: $e")
        callbacks.onDelistWallException()
    } finally {
        connection?.disconnect()
    }
}
