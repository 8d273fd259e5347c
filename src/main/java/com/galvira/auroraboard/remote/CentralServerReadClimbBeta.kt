/*
 * Fetches the beta for one climb with a blocking, cookie-authenticated GET and passes the parsed
 * result to the success callback. Only 200 and 401 are handled as outcomes. Any other status, a
 * null parse result or any exception is logged and reported through onReadClimbBetaException.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.climbBetaFromJSONData
import com.galvira.auroraboard.net.readResponseBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadClimbBeta(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    climbUUID: String,
    callbacks: ReadClimbBetaCallbacks
) {
    // Built outside the try, so a MalformedURLException from this line reaches the caller rather
    // than the callbacks.
    val requestURL = URL("https://$domain/climbs/$climbUUID/beta")
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "GET"
        urlConnection.setRequestProperty("Accept", "application/json")
        urlConnection.setRequestProperty("Cookie", "token=" + sessionToken + "; appcheck=" + appcheckToken)

        val responseStatus = urlConnection.responseCode
        // Statuses other than 200 and 401, including 404, are turned into exceptions so they share
        // the exception callback path.
        when (responseStatus) {
            200 -> {
                val json = JSONObject(readResponseBody(urlConnection))
                val beta = climbBetaFromJSONData(json)
                    ?: throw RuntimeException("Could not parse climb beta.")
                callbacks.onReadClimbBetaSuccess(beta)
            }
            401 -> callbacks.onReadClimbBetaUnauthorized()
            else -> throw RuntimeException("Unsupported response status \"" + responseStatus + "\".")
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadClimbBeta> Caught exception: $exception")
        callbacks.onReadClimbBetaException()
    } finally {
        urlConnection?.disconnect()
    }
}
