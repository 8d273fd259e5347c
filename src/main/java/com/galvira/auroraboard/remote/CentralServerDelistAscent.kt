/*
 * Deletes one ascent on the central server by sending an authenticated DELETE to the ascent's v1
 * path. A 200 reply is read whole, parsed as JSON, and its "events" array goes to the event
 * handler before the success callback runs. A non-200 reply, a 200 reply without "events", or any
 * thrown exception is logged and reported through the failure callback. Streams and the connection
 * are released in the finally block whichever way the call ends.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

fun centralServerDelistAscent(domain: String, token: String, ascentUUID: String, handleServerEvents: HandleDelistAscentServerEvents, callbacks: DelistAscentCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null

    try {
        // Both null checks turn an unusable connection into an exception, so it takes the catch
        // path to the failure callback.
        connection = (URL("https://$domain/v1/ascents/$ascentUUID")
            .openConnection()
            ?: throw NullPointerException("<centralServerDelistAscent> rawConnection is null.")
            ) as? HttpURLConnection
            ?: throw NullPointerException("<centralServerDelistAscent> connection is null.")

        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        val responseCode = connection.responseCode
        // Only 200 counts as success, so a 204 with no body is reported as failure.
        if (responseCode == 200) {
            responseInputStream = connection.inputStream
                ?: throw NullPointerException("<centralServerDelistAscent> responseInputStream is null.")

            responseOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            while (true) {
                val cnt = responseInputStream.read(buf)
                if (cnt > 0) responseOutputStream.write(buf, 0, cnt) else break
            }

            // The body is decoded with the platform default charset.
            val data = String(responseOutputStream.toByteArray())
            val json = JSONObject(data)
            if (json.has("events")) {
                val events: JSONArray = json.getJSONArray("events")
                // Events are handed over before success is signalled, so the handler's work is
                // done by the time the caller hears of success.
                handleServerEvents.handleDelistAscentServerEvents(events)
                callbacks.onDelistAscentSuccess()
                return
            }
        }

        // A 200 reply whose JSON lacks "events" also reaches this point and is logged with code
        // 200.
        Log.d("<AuroraBoard>", "<centralServerDelistAscent> Unsupported response code: $responseCode")
        callbacks.onDelistAscentFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDelistAscent> Caught exception: $e")
        callbacks.onDelistAscentFailure()
    } finally {
        try { responseOutputStream?.close() } catch (e: IOException) {}
        try { responseInputStream?.close() } catch (e: IOException) {}
        connection?.disconnect()
    }
}
