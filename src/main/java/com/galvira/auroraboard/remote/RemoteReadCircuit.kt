/*
 * Fetches one circuit from a caller-supplied link with a bearer token and reports it through
 * ReadCircuitCallbacks. remoteReadCircuit sends a GET and maps the status to one of three
 * outcomes. For status 200 it reads the body into memory and parses its circuit object. Exceptions
 * are caught and reported as failure, and the finally block closes the buffer and stream and
 * disconnects.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.circuitFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONObject

fun remoteReadCircuit(
    link: String,
    token: String,
    callbacks: ReadCircuitCallbacks
) {
    Log.d("<AuroraBoard>", "<remoteReadCircuit> link: $link")
    var connection: HttpURLConnection? = null
    var stream: InputStream? = null
    var result: ByteArrayOutputStream? = null
    try {
        // The link is used as given, with no path building or encoding.
        val url = URL(link)
        val rawConnection: URLConnection? = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<remoteReadCircuit> rawConnection is null.")
        }
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<remoteReadCircuit> connection is null.")
        }
        connection.setRequestMethod("GET")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setDoInput(true)
        connection.setDoOutput(false)
        // Status 200 parses the body, 404 goes to onReadCircuitNotFound, and any other status,
        // such as 500, goes to onReadCircuitFailure.
        val status = connection.getResponseCode()
        if (status == HttpURLConnection.HTTP_OK) {
            stream = connection.getInputStream()
            if (stream == null) {
                throw NullPointerException("<remoteReadCircuit> responseInputStream is null.")
            }
            result = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            while ((stream.read(buffer).also({ length = it })) > 0) {
                result.write(buffer, 0, length)
            }
            val responseDataByteArray = result.toByteArray()
            val responseString = String(responseDataByteArray, Charsets.UTF_8)
            val responseObject = JSONObject(responseString)
            // getJSONObject throws JSONException when the circuit key is missing, and the catch
            // below turns that into a failure callback.
            val circuitObject = responseObject.getJSONObject("circuit")
            val circuit: Circuit? = circuitFromJSONData(circuitObject)
            // A circuit the parser rejects counts as a failure, not as not-found.
            if (circuit != null) {
                callbacks.onReadCircuitSuccess(circuit)
            } else {
                callbacks.onReadCircuitFailure()
            }
        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            callbacks.onReadCircuitNotFound()
        } else {
            callbacks.onReadCircuitFailure()
        }
    } catch (e: Exception) {
        // Any exception, including a malformed body or a network error, ends here as a failure.
        callbacks.onReadCircuitFailure()
    } finally {
        try {
            if (result != null) {
                result.close();
            }
        } catch (e: IOException) {
            // pass
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (e: IOException) {
            // pass
        }
        if (connection != null) {
            connection.disconnect()
        }
    }
}
