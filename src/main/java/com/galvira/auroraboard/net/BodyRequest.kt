/*
 * Sends one HTTP request carrying a string body and returns the status code with the response
 * text; the POST and PUT classes both delegate here, passing their method name. The body is
 * encoded before connecting so its byte count can fix the streaming length, and the finally block
 * releases every stream and the connection whether the call returns or throws.
 */
package com.galvira.auroraboard.net

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class BodyRequest {

    @Throws(IOException::class)
    fun execute(method: String, url: String, token: String?, contentType: String, body: String): Pair<Int, String> {

        // Encoded as UTF-8, so the byte count can exceed the string length, e.g. "é" is one char
        // but two bytes.
        val toSend = body.toByteArray()

        val rawConnection = URL(url).openConnection() ?: throw NullPointerException("StdPostRequest: execute: rawConnection is null.")
        val connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("StdPostRequest: connection is null.")

        var connectionOutputStream: OutputStream? = null
        var responseInputStream: InputStream? = null
        var responseBytes: ByteArrayOutputStream? = null

        try {

            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", contentType)
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")

            connection.doInput = true
            connection.doOutput = true

            // Must be set before the output stream is opened; it sends a Content-Length header
            // rather than buffering the body first.
            connection.setFixedLengthStreamingMode(toSend.size)
            connectionOutputStream = connection.outputStream ?: throw NullPointerException("StdPostRequest: execute: connectionOutputStream is null.")
            connectionOutputStream = BufferedOutputStream(connectionOutputStream)

            connectionOutputStream.write(toSend)
            connectionOutputStream.flush()

            // Reading the code completes the upload and blocks until the server replies.
            val responseCode = connection.responseCode

            // 422 responses carry their body on the error stream
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == 422) {
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) responseInputStream = connection.inputStream
                else if (responseCode == 422) responseInputStream = connection.errorStream
                else throw IllegalStateException("StdPostRequest: 1: Unsupported response code $responseCode.")
            } else throw RuntimeException("StdPostRequest: 3: Unsupported response code $responseCode.")

            // Only 200, 201 and 422 get this far; every other code has already thrown without
            // reading a body.
            if (responseInputStream == null) throw NullPointerException("StdPostRequest: responseInputStream is null.")

            responseBytes = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            while (true) {
                val amount = responseInputStream.read(buf)
                if (amount <= 0) break
                responseBytes.write(buf, 0, amount)
            }

            return Pair(responseCode, responseBytes.toByteArray().toString(Charsets.UTF_8))

        } finally {
            // Close failures are swallowed so they cannot replace the result or the original
            // exception, nor skip the disconnect.
            try {
                responseBytes?.close()
            }catch (e: IOException) {
            }
            try {
                responseInputStream?.close()
            }catch (e: IOException) {
            }
            try {
                connectionOutputStream?.close()
            }catch (e: IOException) {
            }
            connection.disconnect()
        }
    }
}
