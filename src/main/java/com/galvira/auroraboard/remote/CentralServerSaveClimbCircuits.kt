/*
 * Sends the set of circuit UUIDs a climb belongs to as an authorized JSON PUT to that climb's
 * circuits endpoint. It uses the body {"circuits":[...]}. The request body is fully serialized
 * first, so its exact byte length can be declared before streaming. Only a 200 response is read,
 * and only one whose JSON object contains "events" leads to the event handler and then the success
 * callback. Anything else, or any exception, is logged and reported through the failure callback,
 * and cleanup runs in finally on every path.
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

fun centralServerSaveClimbCircuits(
    domain: String,
    token: String,
    climbUUID: String,
    circuitUUIDs: Set<String>,
    handleServerEvents: HandleSaveClimbCircuitsServerEvents,
    callbacks: SaveClimbCircuitsCallbacks
) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    var connectionOutputStream: OutputStream? = null

    try {
        val urlText = "https://$domain/v1/climbs/$climbUUID/circuits"
        val url = URL(urlText)

        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveClimbCircuits> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveClimbCircuits> connection is null.")

        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()

        val circuitsJsonArray = JSONArray()
        // Because the input is a Set, no UUID can appear twice. The array order follows the set's
        // iteration order, which is insertion order for Kotlin's default set.
        for (circuit in circuitUUIDs) {
            circuitsJsonArray.put(circuit)
        }

        jsonObject.put("circuits", circuitsJsonArray)

        // Kotlin's toByteArray encodes UTF-8 by default, matching the Content-Type body and the
        // length given to setFixedLengthStreamingMode.
        val data: ByteArray = jsonObject.toString().toByteArray()

        connection.setFixedLengthStreamingMode(data.size)
        val rawConnectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveClimbCircuits> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
        connectionOutputStream.write(data)
        connectionOutputStream.flush()

        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveClimbCircuits> responseInputStream is null.")
            responseOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            // The loop stops when read returns -1 at end of stream. Only the bytesRead bytes of
            // each pass are copied, because the rest of the 1024-byte buffer may hold stale data.
            while (responseInputStream.read(buffer).also { bytesRead = it } > 0) {
                responseOutputStream.write(buffer, 0, bytesRead)
            }

            val responseData = responseOutputStream.toByteArray()
            // The body is decoded as UTF-8. A body that is not a JSON object, such as "[]" or an
            // empty reply, makes JSONObject throw, and the request ends in failure.
            val responseString = String(responseData, Charsets.UTF_8)

            val response = JSONObject(responseString)
            if (response.has("events")) {
                val events = response.getJSONArray("events")
                // Server events are applied before success is signalled. A throw from the handler
                // skips the success callback and reports failure instead.
                handleServerEvents.handleSaveClimbCircuitsServerEvents(events)
                callbacks.onSaveClimbCircuitsSuccess()
                return
            }
        }

        // A 200 response without "events" also falls through to here, so "Unsupported response
        // code" can log 200.
        Log.d("<AuroraBoard>", "<centralServerSaveClimbCircuits> Unsupported response code: $responseCode")
        callbacks.onSaveClimbCircuitsFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveClimbCircuits> Caught exception: $e")
        callbacks.onSaveClimbCircuitsFailure()
    } finally {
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
        // disconnect runs last, after every stream close has been attempted, and it also runs when
        // the connection was never created, because of the null-safe call.
        connection?.disconnect()
    }
}
