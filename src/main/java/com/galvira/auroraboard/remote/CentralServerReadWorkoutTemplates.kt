/*
 * Fetches the workout templates available for a wall's layout, edges, hsm and angle with a GET
 * request and passes the converted list to callbacks. The wall fields go into the URL query
 * string, and the session and appcheck tokens are sent as cookies. Response caching is turned off.
 * Only a 200 JSON response that contains a "templates" array counts as success. Every other
 * outcome, thrown exceptions included, calls onReadWorkoutTemplatesFailure.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.workoutTemplatesFromJSONData
import com.galvira.auroraboard.net.readResponseBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadWorkoutTemplates(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    wallLayoutID: Int,
    wallEdgeLeft: Int,
    wallEdgeRight: Int,
    wallEdgeBottom: Int,
    wallEdgeTop: Int,
    wallHSM: Int,
    wallAngle: Int,
    callbacks: ReadWorkoutTemplatesCallbacks
) {
    // These are the same seven wall fields, in the same order, that the workout request sends in
    // its body. The last pair has no trailing "&", so the query string does not end in an empty
    // parameter.
    val queryString =
        "${urlencode("wall_layout_id", wallLayoutID)}&" +
        "${urlencode("wall_edge_left", wallEdgeLeft)}&" +
        "${urlencode("wall_edge_right", wallEdgeRight)}&" +
        "${urlencode("wall_edge_bottom", wallEdgeBottom)}&" +
        "${urlencode("wall_edge_top", wallEdgeTop)}&" +
        "${urlencode("wall_hsm", wallHSM)}&" +
        urlencode("wall_angle", wallAngle)

    // A GET carries its parameters in the URL, so no body is written before reading responseCode.
    val requestURL = URL("https://$domain/workouts/templates?$queryString")

    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "GET"
        urlConnection.setRequestProperty("Accept", "application/json")

        // Set the cookies.
        urlConnection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")

        // Disable cache.
        urlConnection.useCaches = false

        if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
            val contentType = urlConnection.getHeaderField("Content-Type")
            if (contentType != null && contentType.contains("application/json")) {
                val templates = JSONObject(readResponseBody(urlConnection))
                // A valid JSON reply without a "templates" key is a failure, not an empty list. An
                // empty array still goes to the success callback.
                if (templates.has("templates")) {
                    val templateRows = templates.getJSONArray("templates")
                    callbacks.onReadWorkoutTemplatesSuccess(workoutTemplatesFromJSONData(templateRows))
                    return
                }
            }
        }

        callbacks.onReadWorkoutTemplatesFailure()
    } catch (exception: Exception) {
        // JSON errors, such as "templates" not being an array, are caught here and become a
        // failure.
        Log.d("<AuroraBoard>", "<centralServerReadWorkoutTemplates> Caught exception: $exception")
        callbacks.onReadWorkoutTemplatesFailure()
    } finally {
        urlConnection?.disconnect()
    }
}
