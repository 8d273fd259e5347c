/*
 * Sends one circuit's details to the central server as an authorized JSON PUT and reports the
 * outcome through the given callbacks. The body is written with a known length, and the response
 * is read in full only on status 200. A 200 body holding an "events" array goes to the event
 * handler first, and then success is reported with the same details. Any other status, a 200
 * without "events", or a thrown exception reports failure. The call blocks on network I/O, and the
 * finally block closes the streams and disconnects on every path.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.CircuitDetails
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerSaveCircuit(
    domain: String,
    token: String,
    details: CircuitDetails,
    handleServerEvents: HandleSaveCircuitServerEvents,
    callbacks: SaveCircuitCallbacks
) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null
    var connectionOutputStream: OutputStream? = null

    try {
        val urlText = "https://$domain/v1/circuits/${details.uuid}"
        val url = URL(urlText)

        // The elvis checks turn an unexpected null or non-HTTP connection into an exception, which
        // the catch below logs and reports as failure.
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveCircuit> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveCircuit> connection is null.")

        connection.requestMethod = "PUT"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = true

        val jsonObject = JSONObject()
        jsonObject.put("uuid", details.uuid)
        jsonObject.put("name", details.name)
        jsonObject.put("description", details.description)
        jsonObject.put("color", details.color)
        jsonObject.put("is_public", details.isPublic)

        val data: ByteArray = jsonObject.toString().toByteArray()

        // The length is the UTF-8 byte count, not the character count, so a name containing "é"
        // adds 2. It must be set before the output stream is opened and must equal the bytes
        // written.
        connection.setFixedLengthStreamingMode(data.size)
        val rawConnectionOutputStream = connection.outputStream ?: throw NullPointerException("<centralServerSaveCircuit> connectionOutputStream is null.")
        connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
        connectionOutputStream.write(data)
        connectionOutputStream.flush()

        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveCircuit> responseInputStream is null.")
            responseOutputStream = ByteArrayOutputStream()

            var bytesRead: Int
            val buffer = ByteArray(1024)
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 1024
            // bytes is appended in the order it arrives.
            while (responseInputStream.read(buffer).also { bytesRead = it } > 0) {
                responseOutputStream.write(buffer, 0, bytesRead)
            }

            val responseData = responseOutputStream.toByteArray()
            val responseString = String(responseData, Charsets.UTF_8)

            val response = JSONObject(responseString)
            if (response.has("events")) {
                val events = response.getJSONArray("events")
                // The handler runs before the success callback. If it throws, control goes to the
                // catch and failure is reported instead of success.
                handleServerEvents.handleSaveCircuitServerEvents(events)
                callbacks.onSaveCircuitSuccess(details)
                return
            }
        }

        // This line runs for any non-200 status and also for a 200 whose body has no "events", so
        // the logged code can be 200.
        Log.d("<AuroraBoard>", "<centralServerSaveCircuit> Unsupported response code: $responseCode")
        callbacks.onSaveCircuitFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveCircuit> Caught exception: $e")
        callbacks.onSaveCircuitFailure()
    } finally {
        // Close errors are swallowed so that one failing stream does not stop the others from
        // closing or the connection from being released.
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
