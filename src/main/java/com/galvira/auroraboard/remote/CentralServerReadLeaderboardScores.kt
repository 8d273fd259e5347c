/*
 * Fetches one page of scores for a leaderboard with a blocking GET that sends no auth cookies, and
 * delivers them through the callbacks. The caller supplies the endpoint URL, and the leaderboard
 * ID and offset are appended as query parameters. A 200 body is read fully and parsed as JSON, and
 * its "scores" array is converted by leaderboardScoresFromJSONData. Other statuses and any
 * exception report failure, and the finally block releases the streams and the connection on every
 * path.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.leaderboardScoresFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadLeaderboardScores(
    url: String,
    leaderboardID: Int,
    offset: Int,
    callbacks: ReadLeaderboardScoresCallbacks
) {
    var outputStream: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        // Build the request URL.
        val requestURL = URL(url + "?leaderboard_id=" + leaderboardID + "&offset=" + offset)
        Log.d("<AuroraBoard>", "<centralServerReadLeaderboardScores> url = $requestURL")
        // Initialize the request.
        val rawConnection = requestURL.openConnection()
            ?: throw NullPointerException("<centralServerReadLeaderboardScores> rawConnection is null.")
        connection = (rawConnection as? HttpURLConnection)
            ?: throw NullPointerException("<centralServerReadLeaderboardScores> connection is null.")
        connection.requestMethod = "GET"
        // No Cookie header is set here, unlike the other central server reads, so this request
        // carries no session or app-check token.
        connection.setRequestProperty("Accept", "application/json")
        connection.doInput = true
        connection.doOutput = false
        // Make the request.
        if (connection.responseCode == 200) {
            responseInputStream = connection.inputStream
                ?: throw NullPointerException("<centralServerReadLeaderboardScores> responseInputStream is null.")
            outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val bytesRead = responseInputStream.read(buffer)
                if (bytesRead <= 0) break
                outputStream.write(buffer, 0, bytesRead)
            }
            val bytes = outputStream.toByteArray()
            val jsonString = String(bytes)

            val mainObject = JSONObject(jsonString)
            // A missing "scores" key yields an empty list passed to the success callback rather
            // than a failure.
            val leaderboardScores = if (mainObject.has("scores")) {
                leaderboardScoresFromJSONData(mainObject.getJSONArray("scores"))
            } else {
                emptyList()
            }
            callbacks.onReadLeaderboardScoresSuccess(leaderboardScores)
        } else {
            callbacks.onReadLeaderboardScoresFailure()
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadLeaderboardScores> Exception: $e")
        callbacks.onReadLeaderboardScoresFailure()
    } finally {
        try {
            outputStream?.close()
        } catch (e: IOException) {
        }
        try {
            responseInputStream?.close()
        } catch (e: IOException) {
        }
        connection?.disconnect()
    }
}
