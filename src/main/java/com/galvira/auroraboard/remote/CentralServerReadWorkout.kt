/*
 * Posts the wall geometry, a template name, template knob values and a regen flag as a form body
 * to the server's workouts endpoint, and reports the parsed workout through callbacks. The body is
 * built as one string and handed to writeRequestBody before the response code is read. Success
 * needs HTTP 200, a JSON content type and a non-null result from workoutFromJSONData. Any other
 * response, and any thrown exception, ends in onReadWorkoutFailure, and finally disconnects the
 * connection in every case.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.workoutFromJSONData
import com.galvira.auroraboard.net.readResponseBody
import com.galvira.auroraboard.net.writeRequestBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadWorkout(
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
    templateName: String,
    params: Map<String, Any>,
    regen: Boolean,
    callbacks: ReadWorkoutCallbacks
) {
    val requestURL = URL("https://$domain/workouts")
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("Accept", "application/json")

        // Set the cookies.
        urlConnection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")

        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // The fixed wall fields always come first and in this order. Knob values and regen are
        // appended after them, each with its own leading "&".
        var body = "${urlencode("wall_layout_id", wallLayoutID)}&" +
        "${urlencode("wall_edge_left", wallEdgeLeft)}&" +
        "${urlencode("wall_edge_right", wallEdgeRight)}&" +
        "${urlencode("wall_edge_bottom", wallEdgeBottom)}&" +
        "${urlencode("wall_edge_top", wallEdgeTop)}&" +
        "${urlencode("wall_hsm", wallHSM)}&" +
        "${urlencode("wall_angle", wallAngle)}&" +
        "${urlencode("template_name", templateName)}"

        // Only entries whose key starts with "template_knob_" are sent, and the key is sent whole,
        // prefix included. Values that are not String, Int or Boolean match no branch and are
        // dropped, so a Double knob value never reaches the server.
        for (param in params) {
            if (param.key.startsWith("template_knob_")) {
                when (val value = param.value) {
                    is String -> body += "&" + urlencode(param.key, value)
                    is Int -> body += "&" + urlencode(param.key, value)
                    is Boolean -> body += "&" + urlencode(param.key, value)
                }
            }
        }

        // regen is always the last pair, even when no knob entries were added.
        body += "&" + urlencode("regen", regen)
        writeRequestBody(urlConnection, body)

        // A non-200 status skips body reading and falls through to the failure call below.
        if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
            val contentType = urlConnection.getHeaderField("Content-Type")
            // A substring test is used so that a Content-Type with parameters, such as
            // "application/json; charset=utf-8", still passes.
            if (contentType != null && contentType.contains("application/json")) {
                val result = JSONObject(readResponseBody(urlConnection))
                val workout = workoutFromJSONData(result)
                // A null workout means the JSON did not convert, and it is reported as a plain
                // failure.
                if (workout != null) {
                    callbacks.onReadWorkoutSuccess(workout)
                    // Returning here skips the failure call after the if block, while the finally
                    // still disconnects.
                    return
                }
            }
        }

        callbacks.onReadWorkoutFailure()
    } catch (exception: Exception) {
        // Errors from connecting, writing, reading or JSON parsing all end here. They are logged
        // at debug level and reported the same way as a bad response.
        Log.d("<AuroraBoard>", "<centralServerReadWorkout> Caught exception: $exception")
        callbacks.onReadWorkoutFailure()
    } finally {
        urlConnection?.disconnect()
    }
}
