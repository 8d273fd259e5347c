/*
 * Writes a string request body to a URL connection and reads a response or error stream back as
 * one string.
 */
package com.galvira.auroraboard.net

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLConnection

fun writeRequestBody(connection: URLConnection, requestBody: String) {
    connection.doOutput = true
    val out = DataOutputStream(connection.getOutputStream())
    try {
        // writeBytes keeps only the low byte of each character, so only characters below 256 come
        // through unchanged.
        out.writeBytes(requestBody)
        out.flush()
    } finally {
        out.close()
    }
}

private fun readResponseStream(stream: InputStream): String {
    val responseReader = BufferedReader(InputStreamReader(stream))
    val responseBuilder = StringBuilder()

    try {
        while (true) {
            // readLine drops line terminators, so a multi-line body comes back with its lines
            // joined and no separators.
            val line: String = responseReader.readLine() ?: break
            responseBuilder.append(line)
        }
    } finally {
        responseReader.close()
    }

    return responseBuilder.toString()
}

fun readResponseBody(connection: HttpURLConnection): String {
    val stream = connection.getInputStream()
    return readResponseStream(stream)
}

fun readResponseErrors(connection: HttpURLConnection): String {
    val stream = connection.getErrorStream()
    return readResponseStream(stream)
}
