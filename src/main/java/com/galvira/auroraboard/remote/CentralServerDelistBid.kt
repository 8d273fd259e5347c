/*
 * Asks the server to remove a bid by UUID with a form-encoded POST that carries the session and
 * app-check cookies. On 200 the JSON body is parsed and passed to onDelistBidSuccess, and 401
 * calls onDelistBidUnauthorized. Every other status is turned into an exception, so it reaches
 * onDelistBidException together with network and parsing errors.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.net.readResponseBody
import com.galvira.auroraboard.net.writeRequestBody
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

fun centralServerDelistBid(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    bidUUID: String,
    callbacks: DelistBidCallbacks
) {
    var connection: HttpURLConnection? = null
    // The URL is built before the try, so a malformed domain throws to the caller without any
    // callback.
    val url = URL("https://${domain}/bids/delete")

    try {
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        val requestBody = urlencode("uuid", bidUUID)
        writeRequestBody(connection, requestBody)

        val responseCode = connection.responseCode
        when (responseCode) {
            200 -> {
                val response = JSONObject(readResponseBody(connection))
                callbacks.onDelistBidSuccess(response)
            }
            401 -> {
                callbacks.onDelistBidUnauthorized()
            }
            else -> {
                // This is thrown only to route the status into the catch below.
                throw RuntimeException("Unsupported response status \"$responseCode\".")
            }
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistBid> Caught exception: $e")
        callbacks.onDelistBidException()
    } finally {
        connection?.disconnect()
    }
}
