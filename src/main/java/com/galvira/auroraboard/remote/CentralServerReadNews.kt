/*
 * Loads news from a caller-supplied link with a blocking GET that carries session and app-check
 * cookies. A 200 body is buffered whole, parsed as one JSON object and handed entirely to
 * newsFromJSONData. A null result from that call, a non-200 status and any exception all end in
 * onReadNewsFailure; exceptions are logged. Streams and the connection are released in finally.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.newsFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun centralServerReadNews(
    link: String,
    sessionToken: String,
    appcheckToken: String,
    callbacks: ReadNewsCallbacks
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
        val url = URL(link)
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerReadNews> rawConnection is null.")
        // A link that does not open an HttpURLConnection fails this cast and ends in the logged
        // failure path.
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadNews> connection is null.")

        /// Configure the connection.
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setDoInput(true)
        connection.setDoOutput(false)

        /// Make the call.
        val responseCode = connection.responseCode
        // HTTP_OK is 200, and no other code counts as success.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerReadNews> responseInputStream is null.")

            /// Read the response.
            responseOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var count: Int
            while ((responseInputStream.read(buffer).also { count = it }) > 0) {
                responseOutputStream.write(buffer, 0, count)
            }

            /// Process the response.
            val responseOutputStreamData = responseOutputStream.toByteArray()
            // The bytes are decoded with String's default charset. A body that is not a JSON
            // object makes the constructor throw, which leads to the failure callback.
            val responseJSONObject = JSONObject(String(responseOutputStreamData))
            val news = newsFromJSONData(responseJSONObject)

            // Unlike the array-based readers, there is no empty fallback here: a null from
            // newsFromJSONData is reported as a failure.
            if (news == null) {
                /// Call the callback.
                callbacks.onReadNewsFailure()
            } else {
                /// Call the callback.
                callbacks.onReadNewsSuccess(news)
            }
        } else {
            /// Call the callback.
            callbacks.onReadNewsFailure()
        }
    } catch (exception: Exception) {
        /// Log a message.
        Log.d("<AuroraBoard>", "<centralServerReadNews> Exception: " + exception)

        /// Call the callback.
        callbacks.onReadNewsFailure()
    } finally {
        /// Close the connection.
        try { responseOutputStream?.close() } catch (_: IOException) {}
        // The ?. calls skip streams that were never opened, for example the input stream after a
        // non-200 status.
        try { responseInputStream?.close() } catch (_: IOException) {}
        connection?.disconnect()
    }
}
