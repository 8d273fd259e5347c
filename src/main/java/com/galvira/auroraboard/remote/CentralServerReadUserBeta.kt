/*
 * Fetches one user's beta data from the central server and sends the outcome to one of three
 * callbacks. Status 200 is read with readResponseBody, parsed as JSON, and converted by
 * userBetaFromJSONData for onReadUserBetaSuccess. Status 401 calls onReadUserBetaUnauthorized.
 * Every other status, a null parse result and any exception end in onReadUserBetaException after a
 * log line.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.userBetaFromJSONData
import com.galvira.auroraboard.net.readResponseBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The URL is built before the try, so a domain or ID that cannot form a valid URL throws to the
 * caller and no callback runs.
 */
fun centralServerReadUserBeta(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    userID: Int,
    callbacks: ReadUserBetaCallbacks
) {
    /// The central server URL.
    val url = URL("https://$domain/users/$userID/beta")

    /// The http connection.
    var connection: HttpURLConnection? = null

    /** The logic. */
    try {
        /// Make the request to the central server.
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")

        /// Process the response.
        val responseCode = connection.responseCode
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                val responseString = readResponseBody(connection)
                val responseJSONObject = JSONObject(responseString)
                val userBeta = userBetaFromJSONData(responseJSONObject) ?: throw RuntimeException("Could not parse user beta.")
                callbacks.onReadUserBetaSuccess(userBeta)
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                callbacks.onReadUserBetaUnauthorized()
            }
            else -> {
                // Throwing here sends unexpected statuses, such as 500, to the same exception
                // callback as network and parse errors.
                throw RuntimeException("Unsupported response status \"$responseCode\".")
            }
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadUserBeta> Caught exception: $exception")
        callbacks.onReadUserBetaException()
    } finally {
        // Only the connection is released here; reading the body is left to readResponseBody.
        connection?.disconnect()
    }
}
