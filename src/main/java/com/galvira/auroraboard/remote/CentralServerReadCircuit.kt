/*
 * Fetches one circuit by UUID from the central server with a blocking HTTPS GET that sends the
 * session and app-check tokens as cookies, then reports the result through the given callbacks. A
 * 200 body is read fully into memory and parsed as JSON, and its "circuit" object is handed to
 * circuitFromJSONData. A 404 maps to not-found. Any other status, a null parse result or a thrown
 * exception maps to failure. The finally block releases the streams and the connection on every
 * path.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.circuitFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadCircuit(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    circuitUUID: String,
    callbacks: ReadCircuitCallbacks
) {
    // Declared outside the try so the finally block can close whichever of these were opened
    // before an error.
    var outputStream: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val url = URL("https://" + domain + "/circuits/" + circuitUUID)
        val rawConnection = url.openConnection()
            ?: throw NullPointerException("<centralServerReadCircuit> rawConnection is null.")
        connection = (rawConnection as? HttpURLConnection)
            ?: throw NullPointerException("<centralServerReadCircuit> connection is null.")
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=" + sessionToken + "; appcheck=" + appcheckToken)

        val responseStatus = connection.responseCode
        when (responseStatus) {
            200 -> {
                responseInputStream = connection.inputStream
                    ?: throw NullPointerException("<centralServerReadCircuit> responseInputStream is null.")
                outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = responseInputStream.read(buffer)
                    // read returns -1 at end of stream, so the loop copies up to 1024 bytes per
                    // pass until the body is exhausted.
                    if (bytesRead <= 0) break
                    outputStream.write(buffer, 0, bytesRead)
                }
                val bytes = outputStream.toByteArray()
                val json = JSONObject(String(bytes))
                // getJSONObject throws if the "circuit" key is absent, which lands in the catch
                // and reports failure.
                val circuitData = json.getJSONObject("circuit")
                val circuit = circuitFromJSONData(circuitData)
                if (circuit != null) {
                    callbacks.onReadCircuitSuccess(circuit)
                } else {
                    callbacks.onReadCircuitFailure()
                }
            }
            404 -> callbacks.onReadCircuitNotFound()
            else -> callbacks.onReadCircuitFailure()
        }
    } catch (e: Exception) {
        callbacks.onReadCircuitFailure()
    } finally {
        // Each close is guarded separately so an IOException from one does not skip the other
        // close or the disconnect.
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
