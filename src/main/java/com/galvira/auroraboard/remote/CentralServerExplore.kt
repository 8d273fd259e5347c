package com.galvira.auroraboard.remote

import android.net.Uri

import com.galvira.auroraboard.model.exploreResultsFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Runs an authenticated GET against the server's explore endpoint, with optional search text and
 * type filters, and hands the parsed results to a callback. The URL is built with Uri.Builder. The
 * response is read only on status 200, and its "results" array is converted by
 * exploreResultsFromJSONData. A non-200 status, a missing "results" key, or any exception triggers
 * the failure callback with no logging. Both streams are closed and the connection is dropped in
 * the finally block.
 */
fun centralServerExplore(domain: String, token: String, query: String?, type: String?, callbacks: ExploreCallbacks) {
    var connection: HttpURLConnection? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null

    try {
        // Build the explore URL
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme("https")
        // The domain is inserted unencoded as the authority, so it may carry a port.
        uriBuilder.encodedAuthority(domain)
        uriBuilder.appendPath("explore")

        if (query != null && query.isNotBlank()) {
            uriBuilder.appendQueryParameter("q", query)
        }

        if (type != null && type.isNotBlank()) {
            uriBuilder.appendQueryParameter("t", type)
        }

        connection = (URL(uriBuilder.toString())
            .openConnection()
            ?: throw NullPointerException("<centralServerExplore> rawConnection is null.")
            ) as? HttpURLConnection
            ?: throw NullPointerException("<centralServerExplore> connection is null.")

        // Set up the connection for a GET request
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doInput = true
        connection.doOutput = false

        // Get the response
        val responseCode = connection.responseCode
        if (responseCode == 200) {
            // Read the response
            responseInputStream = connection.inputStream
                ?: throw NullPointerException("<centralServerExplore> responseInputStream is null.")

            responseOutputStream = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            while (true) {
                val cnt = responseInputStream.read(buf)
                if (cnt > 0) responseOutputStream.write(buf, 0, cnt) else break
            }

            // Parse the JSON response
            val data = String(responseOutputStream.toByteArray())
            // A body that is not a JSON object throws here and is reported as failure.
            val json = JSONObject(data)
            if (json.has("results")) {
                val resultsJSONArray = json.getJSONArray("results")
                val results = exploreResultsFromJSONData(resultsJSONArray)
                callbacks.onExploreSuccess(results)
                return
            }
        }

        // This line is reached for a non-200 status or for a 200 body without "results".
        callbacks.onExploreFailure()
    } catch (e: Exception) {
        // Exceptions thrown by the conversion or by onExploreSuccess also end here.
        callbacks.onExploreFailure()
    } finally {
        try { responseOutputStream?.close() } catch (e: IOException) {}
        try { responseInputStream?.close() } catch (e: IOException) {}
        connection?.disconnect()
    }
}
