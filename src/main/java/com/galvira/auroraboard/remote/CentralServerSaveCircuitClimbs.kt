/*
 * Sends a circuit's list of climb UUIDs to the central server as an authorized JSON PUT shaped
 * like {"climbs":[...]}. It reports the result through the given callbacks. On status 200 the full
 * body is parsed, and its "events" array is handed to the event handler before the argument-less
 * success callback runs. Every other outcome, including any exception, is logged and reported as
 * failure. The finally block releases the streams and the connection whether the call succeeds,
 * fails or throws.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

fun centralServerSaveCircuitClimbs(
    domain: String,
    token: String,
    circuitUUID: String,
    climbUUIDs: List<String>,
    handleServerEvents: HandleSaveCircuitClimbsServerEvents,
    callbacks: SaveCircuitClimbsCallbacks
) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    var connectionOutputStream: OutputStream? = null

    try {
        val urlText = "https://$domain/v1/circuits/$circuitUUID/climbs"
        val url = URL(urlText)

        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveCircuitClimbs> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveCircuitClimbs> connection is null.")

        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()

        val climbsJsonArray = JSONArray()
        // UUIDs are copied in list order, and duplicates are kept. An empty list still sends
        // {"climbs":[]}.
        for (climb in climbUUIDs) {
            climbsJsonArray.put(climb)
        }

        jsonObject.put("climbs", climbsJsonArray)

        val data: ByteArray = jsonObject.toString().toByteArray()

        // Streaming with a fixed length needs the exact byte size up front. That is why the whole
        // JSON body is serialized before the output stream is requested.
        connection.setFixedLengthStreamingMode(data.size)
        val rawConnectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveCircuitClimbs> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
        connectionOutputStream.write(data)
        connectionOutputStream.flush()

        // Reading the status waits for the server's reply. A connection or I/O failure here throws
        // IOException, which the catch turns into a failure callback.
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveCircuitClimbs> responseInputStream is null.")
            responseOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            while (responseInputStream.read(buffer).also { bytesRead = it } > 0) {
                responseOutputStream.write(buffer, 0, bytesRead)
            }

            val responseData = responseOutputStream.toByteArray()
            val responseString = String(responseData, Charsets.UTF_8)

            val response = JSONObject(responseString)
            if (response.has("events")) {
                // If "events" is present but is not an array, getJSONArray throws JSONException,
                // and the request ends in failure.
                val events = response.getJSONArray("events")
                handleServerEvents.handleSaveCircuitClimbsServerEvents(events)
                callbacks.onSaveCircuitClimbsSuccess()
                return
            }
        }

        // This line is reached for non-200 statuses and for a 200 body without "events", so the
        // logged code may be 200.
        Log.d("<AuroraBoard>", "<centralServerSaveCircuitClimbs> Unsupported response code: $responseCode")
        callbacks.onSaveCircuitClimbsFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveCircuitClimbs> Caught exception: $e")
        callbacks.onSaveCircuitClimbsFailure()
    } finally {
        // Each close is wrapped separately so that an IOException from one does not skip the
        // remaining closes or the disconnect.
        try {
            responseOutputStream?.close()
        } catch (e: IOException) {
        }
        try {
            responseInputStream?.close()
        } catch (e: IOException) {
        }
        try {
            connectionOutputStream?.close()
        } catch (e: IOException) {
        }
        connection?.disconnect()
    }
}
