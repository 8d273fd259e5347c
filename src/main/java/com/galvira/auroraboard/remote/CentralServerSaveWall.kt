/*
 * Saves a wall record with a form-encoded POST and reports the result through SaveWallCallbacks.
 * The body carries seven fixed fields, an optional trimmed serial number and one set_ids[] pair
 * for each hold set id. The reply is handled like the bid save: 200 goes to success with the
 * parsed JSON, 401 goes to unauthorized, and any other status is thrown so it ends in
 * onSaveWallException.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.net.readResponseBody
import com.galvira.auroraboard.net.writeRequestBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerSaveWall(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    wallDetails: Wall,
    callbacks: SaveWallCallbacks
) {
    val requestURL = URL("https://$domain/walls/save")
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("Accept", "application/json")

        // Set the cookies.
        urlConnection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")

        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        var body =
            "${urlencode("uuid", wallDetails.uuid)}&" +
            "${urlencode("user_id", wallDetails.userId)}&" +
            "${urlencode("name", wallDetails.name)}&" +
            "${urlencode("is_adjustable", wallDetails.isAdjustable)}&" +
            "${urlencode("angle", wallDetails.angle)}&" +
            "${urlencode("layout_id", wallDetails.layoutId)}&" +
            urlencode("product_size_id", wallDetails.productSizeId)
        // The serial number is trimmed before both the emptiness check and sending. Null, empty or
        // whitespace-only values, such as "   ", leave the field out entirely.
        val serialNumber = wallDetails.serialNumber?.trim()
        if (!serialNumber.isNullOrEmpty()) {
            body += "&" + urlencode("serial_number", serialNumber)
        }

        // Each id adds its own repeated "set_ids[]" pair, so three ids add three pairs and an
        // empty list adds none.
        for (setId in wallDetails.holdSetIds) {
            body += "&" + urlencode("set_ids[]", setId)
        }
        writeRequestBody(urlConnection, body)

        // Reading responseCode after the body is written sends the request. Only 200 and 401 are
        // expected replies.
        when (val responseCode = urlConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                callbacks.onSaveWallSuccess(JSONObject(readResponseBody(urlConnection)))
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> callbacks.onSaveWallUnauthorized()
            else -> throw RuntimeException("Unsupported response status \"$responseCode\".")
        }
    } catch (exception: Exception) {
        // Unsupported statuses, network errors and JSON parse errors all log here and report an
        // exception.
        Log.d("<AuroraBoard>", "<centralServerSaveWall> Caught exception: $exception")
        callbacks.onSaveWallException()
    } finally {
        urlConnection?.disconnect()
    }
}
