/*
 * Sends one bid record as a form-encoded POST to the server's bid save endpoint and routes the
 * reply to one of three callbacks. HTTP 200 passes the parsed JSON reply to onSaveBidSuccess, and
 * 401 calls onSaveBidUnauthorized. Any other status is raised as an exception on purpose, so it
 * shares the catch path with network and parse errors and ends in onSaveBidException.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.net.readResponseBody
import com.galvira.auroraboard.net.writeRequestBody
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerSaveBid(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    bidDetails: BidDetails,
    callbacks: SaveBidCallbacks
) {
    val requestURL = URL("https://$domain/bids/save")
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = requestURL.openConnection() as HttpURLConnection
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("Accept", "application/json")

        // Set the cookies.
        urlConnection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")

        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // All eight bid fields are always sent, including the comment, in this fixed order.
        val body =
            "${urlencode("uuid", bidDetails.uuid)}&" +
            "${urlencode("user_id", bidDetails.userID)}&" +
            "${urlencode("climb_uuid", bidDetails.climbUUID)}&" +
            "${urlencode("angle", bidDetails.angle)}&" +
            "${urlencode("is_mirror", bidDetails.isMirror)}&" +
            "${urlencode("bid_count", bidDetails.bidCount)}&" +
            "${urlencode("comment", bidDetails.comment)}&" +
            urlencode("climbed_at", bidDetails.climbedAt)
        writeRequestBody(urlConnection, body)

        // Reading responseCode after the body is written is what sends the request.
        when (val responseCode = urlConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // The reply is parsed but not inspected here. Malformed JSON throws and goes to
                // onSaveBidException.
                callbacks.onSaveBidSuccess(JSONObject(readResponseBody(urlConnection)))
            }
            // An unauthorized reply does not read the body.
            HttpURLConnection.HTTP_UNAUTHORIZED -> callbacks.onSaveBidUnauthorized()
            else -> throw RuntimeException("Unsupported response status \"$responseCode\".")
        }
    } catch (exception: Exception) {
        // The thrown unsupported-status exception is logged here as well.
        Log.d("<AuroraBoard>", "<centralServerSaveBid> Caught exception: $exception")
        callbacks.onSaveBidException()
    } finally {
        urlConnection?.disconnect()
    }
}
