/*
 * Sends a climb's RGB colour and pixel list as a JSON body in an HTTP PUT to a board reached by IP
 * address, while the Host header carries hostName. The body is built first so its exact byte
 * length can be fixed before the output stream is opened. Any exception is caught and logged
 * rather than thrown, the response code is only logged, and the finally block always closes the
 * stream and disconnects.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

fun zonePutClimb(
    hostName: String,
    ipAddress: String,
    uuid: String,
    red: UInt,
    green: UInt,
    blue: UInt,
    pixels: List<UInt>,
    callbacks: ZonePutClimbCallbacks
) {
    val baseURLString = "http://$ipAddress/climbs/$uuid"
    var connection: HttpURLConnection? = null
    var connectionOutputStream: OutputStream? = null
    try {
        val url = URL(baseURLString)
        val rawConnection = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<zonePutClimb> rawConnection is null.")
        }
        // A safe cast yields null for a non-HTTP connection, which is turned into an exception
        // caught below.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<zonePutClimb> connection is null.")
        }
        connection.setRequestMethod("PUT")
        connection.setRequestProperty("Host", hostName)
        connection.setRequestProperty("Content-Type", "application/json")
        // Enables a request body; without it getOutputStream cannot be used for writing.
        connection.setDoOutput(true)
        val postJSON = JSONObject()
        // toLong keeps unsigned values positive in JSON: 4294967295u stays 4294967295, whereas
        // toInt would wrap it to -1.
        postJSON.put("red", red.toLong())
        postJSON.put("green", green.toLong())
        postJSON.put("blue", blue.toLong())
        val pixelsJSON = JSONArray()
        for (pixel in pixels) {
            pixelsJSON.put(pixel.toLong())
        }
        postJSON.put("pixels", pixelsJSON)
        // The JSON text is encoded to UTF-8 here because the length must count bytes, not
        // characters; "é" counts as 2.
        val postData = postJSON.toString().toByteArray(Charsets.UTF_8)
        // This must run before getOutputStream, and the written byte count must match
        // postData.size exactly.
        connection.setFixedLengthStreamingMode(postData.size)
        val connectionStream = connection.getOutputStream()
        if (connectionStream == null) {
            throw NullPointerException("<zonePutClimb> connectionOutputStream is null.")
        }
        connectionOutputStream = BufferedOutputStream(connectionStream)
        connectionOutputStream.write(postData)
        connectionOutputStream.flush()
        // Reading the response code is what waits for the server's reply; writing and flushing
        // alone do not.
        Log.d("<AuroraBoard>", "<zonePutClimb> Response code: ${connection.getResponseCode()}")
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<zonePutClimb> Caught exception: $e")
    } finally {
        try {
            // A close failure is caught separately so that disconnect still runs afterwards.
            connectionOutputStream?.close()
        } catch (e: IOException) {
            Log.d("<AuroraBoard>", "<zonePutClimb> Caught exception: $e")
        }
        connection?.disconnect()
    }
}
