/*
 * Fetches the exhibits for one board serial number, optionally bounded by before and after values,
 * with a blocking, cookie-authenticated GET. The URL is assembled with Uri.Builder, the 200 body
 * is read fully into memory, and its "exhibits" array is converted by exhibitsFromJSONData. The
 * success and failure callbacks both receive the original filter back, so the caller can match a
 * result to the request it made. The finally block closes the streams and disconnects on every
 * path.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.exhibitsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Should be called on a background thread.
 */
fun centralServerReadExhibits(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    parameters: ExhibitsFilter,
    callbacks: ReadExhibitsCallbacks
) {
    var outputStream: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null
    var connection: HttpURLConnection? = null
    try {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
        uriBuilder.authority(domain)
        uriBuilder.appendPath("exhibits")
        uriBuilder.appendQueryParameter("serial_number", parameters.serialNumber)
        val before = parameters.before
        // A null bound is left out entirely rather than sent as an empty parameter.
        if (before != null) {
            uriBuilder.appendQueryParameter("before", before)
        }
        val after = parameters.after
        if (after != null) {
            uriBuilder.appendQueryParameter("after", after)
        }

        val url = URL(uriBuilder.toString())
        val rawConnection = url.openConnection()
            ?: throw NullPointerException("<centralServerReadExhibits> rawConnection is null.")
        connection = (rawConnection as? HttpURLConnection)
            ?: throw NullPointerException("<centralServerReadExhibits> connection is null.")
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=" + sessionToken + "; appcheck=" + appcheckToken)
        // Marks this as a read-only request with no request body, matching the GET method.
        connection.doInput = true
        connection.doOutput = false

        // Any status other than 200 reports failure without reading the body.
        if (connection.responseCode == 200) {
            responseInputStream = connection.inputStream
                ?: throw NullPointerException("<centralServerReadExhibits> responseInputStream is null.")
            outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val bytesRead = responseInputStream.read(buffer)
                if (bytesRead <= 0) break
                outputStream.write(buffer, 0, bytesRead)
            }
            val bytes = outputStream.toByteArray()
            val rawResponse = JSONObject(String(bytes))
            // A response with no "exhibits" key is treated as a successful empty result, not a
            // failure.
            val exhibits = if (rawResponse.has("exhibits")) {
                exhibitsFromJSONData(rawResponse.getJSONArray("exhibits"))
            } else {
                emptyList()
            }
            callbacks.onReadExhibitsSuccess(exhibits, parameters)
        } else {
            callbacks.onReadExhibitsFailure(parameters)
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadExhibits> Exception: $e")
        callbacks.onReadExhibitsFailure(parameters)
    } finally {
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
