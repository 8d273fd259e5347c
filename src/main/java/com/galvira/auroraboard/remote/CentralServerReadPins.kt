/*
 * Requests gym pins from the central server with a blocking HTTPS GET that carries session and
 * app-check cookies. A 200 body is buffered, parsed as JSON, and its "gyms" array goes through
 * gymPinsFromJSONData, becoming a mutable list for onReadPinsSuccess. Other statuses and any
 * exception end in onReadPinsFailure; exceptions are logged. The finally block closes the streams
 * and disconnects whatever the outcome.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.gymPinsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadPins(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    callbacks: ReadPinsCallbacks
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
        val url = URL("https://$domain/pins?gyms=1")
        // The host comes from domain and the gyms=1 query is fixed. A domain that cannot form a
        // URL makes the constructor throw inside the try, so it still ends in the failure
        // callback.
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerReadPins> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadPins> connection is null.")

        /// Configure the connection.
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setDoInput(true)
        connection.setDoOutput(false)

        /// Make the call.
        val responseCode = connection.responseCode
        // Reading responseCode sends the request. Only 200 reads the body; every other status
        // skips it.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerReadPins> responseInputStream is null.")

            /// Read the response.
            responseOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var count: Int
            // The loop stops when read returns -1 at end of stream. Each iteration appends at most
            // 1024 bytes.
            while ((responseInputStream.read(buffer).also { count = it }) > 0) {
                responseOutputStream.write(buffer, 0, count)
            }

            /// Process the response.
            val responseOutputStreamData = responseOutputStream.toByteArray()
            val responseJSONObject = JSONObject(String(responseOutputStreamData))
            val gymsJSONArray = if (responseJSONObject.has("gyms")) responseJSONObject.getJSONArray("gyms") else null
            // The callback always gets a MutableList, which is empty when "gyms" is absent. A
            // "gyms" value that is not an array throws and reaches the failure callback.
            val gyms = if (gymsJSONArray == null) mutableListOf() else gymPinsFromJSONData(gymsJSONArray).toMutableList()

            /// Call the callback.
            callbacks.onReadPinsSuccess(gyms)
        } else {
            /// Call the callback.
            callbacks.onReadPinsFailure()
        }
    } catch (exception: Exception) {
        /// Log a message.
        Log.d("<AuroraBoard>", "<centralServerReadPins> Exception: " + exception)

        /// Call the callback.
        callbacks.onReadPinsFailure()
    } finally {
        /// Close the connection.
        try { responseOutputStream?.close() } catch (_: IOException) {}
        // Separate try blocks keep a failing close from preventing the disconnect.
        try { responseInputStream?.close() } catch (_: IOException) {}
        connection?.disconnect()
    }
}
