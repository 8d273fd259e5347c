/*
 * Fetches leaderboards with a blocking GET to the given URL and reports the result through the
 * callbacks object. A 200 response has its whole body buffered in memory and parsed as a JSON
 * object, and its "leaderboards" array goes through leaderboardsFromJSONData to
 * onReadLeaderboardsSuccess. Any other status, and any exception on the way, ends in
 * onReadLeaderboardsFailure; exceptions are logged first. The finally block closes both streams
 * and disconnects on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.leaderboardsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Read leaderboards from central server.
 */
fun centralServerReadLeaderboards(
    url: String,
    callbacks: ReadLeaderboardsCallbacks
) {
    /// The http connection.
    var connection: HttpURLConnection? = null
    /// The response input stream.
    var responseInputStream: InputStream? = null
    /// The response output stream.
    var responseOutputStream: ByteArrayOutputStream? = null

    /** The logic. */
    try {
        /// Make the request to the server.
        val url1 = URL(url)
        val rawConnection = url1.openConnection() ?: throw NullPointerException("<centralServerReadLeaderboards> rawConnection is null.")
        // A URL whose scheme does not give an HttpURLConnection fails this cast and is turned into
        // an exception, so it reaches the failure callback.
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadLeaderboards> connection is null.")

        /// Configure the connection.
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setDoInput(true)
        connection.setDoOutput(false)

        /// Make the call.
        val responseCode = connection.responseCode
        // Reading responseCode is what sends the request, so network errors are thrown there and
        // caught below. Only exactly 200 counts as success; 204, for example, is reported as a
        // failure.
        if (responseCode == 200) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerReadLeaderboards> responseInputStream is null.")

            /// Read the response.
            responseOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var count: Int
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 1024
            // bytes is appended, so a 2500-byte body might arrive as 1024, 1024 and 452.
            while ((responseInputStream.read(buffer).also { count = it }) > 0) {
                responseOutputStream.write(buffer, 0, count)
            }

            /// Process the response.
            val responseOutputStreamData = responseOutputStream.toByteArray()
            val responseJSONObject = JSONObject(String(responseOutputStreamData))
            // A missing "leaderboards" key gives an empty list and still reaches the success path.
            // A key holding a non-array value makes getJSONArray throw, so that case reaches the
            // failure path.
            val leaderboardsJSONArray = if (responseJSONObject.has("leaderboards")) responseJSONObject.getJSONArray("leaderboards") else null
            val leaderboards = if (leaderboardsJSONArray == null) emptyList() else leaderboardsFromJSONData(leaderboardsJSONArray)

            /// Call the callback.
            callbacks.onReadLeaderboardsSuccess(leaderboards)
        } else {
            /// Call the callback.
            callbacks.onReadLeaderboardsFailure()
        }
    } catch (exception: Exception) {
        /// Log a message.
        Log.d("<AuroraBoard>", "<centralServerReadLeaderboards> Exception: " + exception)

        /// Call the callback.
        callbacks.onReadLeaderboardsFailure()
    } finally {
        /// Close the connection.
        if (responseOutputStream != null) {
            // Each close has its own try, so an IOException from one stream cannot skip the other
            // close or the disconnect.
            try { responseOutputStream.close() } catch (_: IOException) {}
        }
        if (responseInputStream != null) {
            try { responseInputStream.close() } catch (_: IOException) {}
        }
        connection?.disconnect()
    }
}
