/*
 * Fetches a list of ascents with an authenticated GET and returns them through the callbacks. The
 * caller supplies the full request URL, which is used unchanged. On status 200 the body is parsed,
 * and each element of its "ascents" array is converted by ascentFromJSONData. Null conversions are
 * dropped and the rest go to the success callback. Any other status or any exception leads to the
 * failure callback, and the finally block releases the streams and the connection.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.ascentFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerReadAscents(link: String, token: String, callbacks: ReadAscentsCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null

    try {
        // No path is appended, so the link must already hold the full endpoint and any query
        // string.
        connection = (URL(link)
            .openConnection()
            ?: throw NullPointerException("<centralServerReadAscents> rawConnection is null.")
            ) as? HttpURLConnection
            ?: throw NullPointerException("<centralServerReadAscents> connection is null.")

        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        val responseCode = connection.responseCode
        if (responseCode == 200) {
            responseInputStream = connection.inputStream
                ?: throw NullPointerException("<centralServerReadAscents> responseInputStream is null.")

            responseOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            while (true) {
                val cnt = responseInputStream.read(buf)
                if (cnt > 0) responseOutputStream.write(buf, 0, cnt) else break
            }

            val data = String(responseOutputStream.toByteArray())
            val json = JSONObject(data)
            val results: MutableList<Ascent> = mutableListOf()
            // Unlike the delist and explore calls, a missing key is not a failure: success is
            // reported with an empty list.
            if (json.has("ascents")) {
                val ascentsJSONArray = json.getJSONArray("ascents")
                for (i in 0 until ascentsJSONArray.length()) {
                    // An element that is not a JSON object throws, and the whole read fails
                    // instead of skipping it.
                    val ascentJSONObject: JSONObject = ascentsJSONArray.getJSONObject(i)
                    val ascent = ascentFromJSONData(ascentJSONObject)
                    // With three elements where the second converts to null, the callback receives
                    // two ascents in their original order.
                    if (ascent != null) {
                        results.add(ascent)
                    }
                }
            }

            callbacks.onReadAscentsSuccess(results)
            return
        }

        // Reached only for non-200 statuses, since every 200 path returns above.
        callbacks.onReadAscentsFailure()
    } catch (e: Exception) {
        callbacks.onReadAscentsFailure()
    } finally {
        try { responseOutputStream?.close() } catch (e: IOException) {}
        try { responseInputStream?.close() } catch (e: IOException) {}
        connection?.disconnect()
    }
}
