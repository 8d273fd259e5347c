/*
 * Fetches climb info for one climb at a given wall angle with a blocking, cookie-authenticated
 * GET, logs the raw body and hands the parsed info to the success callback. A 401 goes to the
 * unauthorized callback. Other statuses, a null parse result and any exception are logged and
 * reported through onReadClimbInfoException.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.climbInfoFromJSONData
import com.galvira.auroraboard.net.readResponseBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadClimbInfo(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    climbUUID: String,
    wallAngle: Int,
    callbacks: ReadClimbInfoCallbacks
) {
    // Angle and version go in the query string, so for climbUUID "c" and wallAngle 40 the path
    // becomes /climbs/c/info?angle=40&_version=2. The URL is built outside the try, so a malformed
    // URL surfaces to the caller.
    val requestURL = URL("https://" + domain + "/climbs/" + climbUUID + "/info?angle=" + wallAngle + "&_version=2")
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "GET"
        urlConnection.setRequestProperty("Accept", "application/json")
        urlConnection.setRequestProperty("Cookie", "token=" + sessionToken + "; appcheck=" + appcheckToken)

        val responseStatus = urlConnection.responseCode
        when (responseStatus) {
            200 -> {
                val jsonString = readResponseBody(urlConnection)
                Log.d("<AuroraBoard>", "<centralServerReadClimbInfo><200> json: $jsonString")
                val jsonObject = JSONObject(jsonString)
                val climbInfo = climbInfoFromJSONData(jsonObject)
                    ?: throw RuntimeException("Could not parse climb info.")
                callbacks.onReadClimbInfoSuccess(climbInfo)
            }
            401 -> callbacks.onReadClimbInfoUnauthorized()
            else -> throw RuntimeException("Unsupported response status \"" + responseStatus + "\".")
        }
    } catch (exception: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadClimbInfo> Caught exception: $exception")
        callbacks.onReadClimbInfoException()
    } finally {
        urlConnection?.disconnect()
    }
}
