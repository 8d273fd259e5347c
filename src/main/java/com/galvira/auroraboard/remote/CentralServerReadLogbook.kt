/*
 * Requests one user's logbook entries of the given types from the central server over HTTPS,
 * sending session and app-check tokens as cookies. The URL is built from the domain, the user ID
 * and the comma-joined types. The call blocks until the status is read. A 200 body is buffered,
 * parsed as JSON, and its "logbook" array goes through logbookItemsFromJSONData to
 * onReadLogbookSuccess. Other statuses and every exception lead to onReadLogbookFailure without
 * logging. The finally block releases the streams and the connection.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import com.galvira.auroraboard.model.logbookItemsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadLogbook(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    userID: Int,
    types: Set<String>,
    callbacks: ReadLogbookCallbacks
) {
    /// The http connection.
    var connection: HttpURLConnection? = null
    /// The response input stream.
    var responseInputStream: InputStream? = null
    /// The response output stream.
    var responseOutputStream: ByteArrayOutputStream? = null

    /** The logic. */
    try {
        /// Make the request to the server.
        val url = Uri.Builder()
            .scheme("https")
            .authority(domain)
            .appendPath("users")
            .appendPath("$userID")
            .appendPath("logbook")
            .appendQueryParameter("types", types.joinToString(","))
            .toString()
        // For user 42 and types {"a", "b"}, the path is users/42/logbook and types is "a,b" in the
        // set's iteration order, which appendQueryParameter percent-encodes. An empty set still
        // sends an empty types parameter.
        val url1 = URL(url)
        val rawConnection = url1.openConnection() ?: throw NullPointerException("<centralServerReadLogbook> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadLogbooks> connection is null.")

        /// Configure the connection.
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        // Both tokens go in a single Cookie header separated by "; ", so the server sees two
        // cookies, named token and appcheck.
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setDoInput(true)
        connection.setDoOutput(false)


        /// Make the call.
        val responseCode = connection.responseCode
        // Any status other than 200 goes straight to the failure callback, and the body is never
        // read.
        if (responseCode == 200) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerReadLogbook> responseInputStream is null.")

            /// Read the response.
            responseOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var count: Int

            while ((responseInputStream.read(buffer).also { count = it }) > 0) {
                responseOutputStream.write(buffer, 0, count)
            }

            /// Process the response.
            val responseOutputStreamData = responseOutputStream.toByteArray()
            val responseJSONObject = JSONObject(String(responseOutputStreamData))
            // A missing "logbook" key gives an empty list on the success path, so an empty logbook
            // and an absent field look the same to the caller.
            val logbookJSONArray = if (responseJSONObject.has("logbook")) responseJSONObject.getJSONArray("logbook") else null
            val logbook = if (logbookJSONArray == null) emptyList() else logbookItemsFromJSONData(logbookJSONArray)
            // This call is inside the try, so if the success callback itself throws, the exception
            // is caught and the failure callback runs as well.
            callbacks.onReadLogbookSuccess(logbook)
        } else {
            /// Call the callback.
            callbacks.onReadLogbookFailure()
        }
    } catch (exception: Exception) {
        /// Call the callback.
        callbacks.onReadLogbookFailure()
    } finally {
        /// Close the connection.
        if (responseOutputStream != null) {
            try { responseOutputStream.close() } catch (_: IOException) {}
        }
        if (responseInputStream != null) {
            // Streams are null if the request failed before they were opened. The separate try
            // blocks keep a failing close from skipping the disconnect.
            try { responseInputStream.close() } catch (_: IOException) {}
        }
        connection?.disconnect()
    }
}
