/*
 * Posts an exhibit record for a climb to /v1/exhibits over HTTPS with a bearer token. It returns
 * nothing, and both the response code and any exception are only logged. The connection and its
 * output stream are opened inside try and released in finally, stream first.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerSaveExhibit(domain: String, token: String, climbUUID: String, serialNumber: String?) {
    var url: URL
    var connection : HttpURLConnection? = null
    var connectionOutputStream: OutputStream? = null
    try {
        url = URL("https://" + domain + "/v1/exhibits")
        // A null result is turned into an exception so it lands in the catch below and is logged
        // like any other failure.
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveExhibit> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveExhibit> connection is null.")
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer " + token)
        connection.doOutput = true

        val exhibitObject = JSONObject()
        exhibitObject.put("climb_uuid", climbUUID)
        // With no serial number the key is left out of the body entirely rather than sent as null.
        if (serialNumber != null) {
            exhibitObject.put("serial_number", serialNumber)
        }
        val exhibitData = exhibitObject.toString().toByteArray()

        // The length is the byte count, not the character count: a non-ASCII character such as é
        // counts as two bytes under toByteArray's UTF-8 encoding.
        connection.setFixedLengthStreamingMode(exhibitData.size)
        connectionOutputStream = BufferedOutputStream(connection.outputStream ?: throw NullPointerException("<centralServerSaveExhibit> connectionOutputStream is null."))

        connectionOutputStream.write(exhibitData)
        connectionOutputStream.flush()
        // Reading responseCode completes the request and waits for the server's status.
        val responseCode = connection.responseCode
        Log.d("<AuroraBoard>", "<centralServerSaveExhibit> Response code: $responseCode")
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveExhibit> Caught exception: $e")
    } finally {
        try {
            connectionOutputStream?.close()
        } catch (e: IOException) {}
        connection?.disconnect()
    }
}
