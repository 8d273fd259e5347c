/*
 * Downloads an image with a GET and decodes it into a Bitmap, reporting outcomes through the
 * status code rather than exceptions. A 200 whose body decodes returns the bitmap, any other
 * status returns that code with null, and a 200 body that fails to decode returns 499 with null.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class StdGetImageRequest: GetImageRequest {
    @Throws(IOException::class) override fun execute(url: String): Pair<Int, Bitmap?> {
        val rawConnection = URL(url).openConnection() ?: throw NullPointerException("StdGetImageRequest: execute: rawConnection is null.")
        val connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("StdGetImageRequest: execute: connection is null.")

        var responseInputStream: InputStream? = null
        try {
            connection.requestMethod = "GET"
            connection.doInput = true
            connection.doOutput = false

            val responseCode = connection.responseCode
            // No body is read for other codes, e.g. a 404 reply returns (404, null).
            if (responseCode != HttpURLConnection.HTTP_OK) return Pair(responseCode,null)

            responseInputStream = connection.inputStream ?: throw NullPointerException("StdGetImageRequest: execute: responseInputStream is null.")

            // 499 signals a body that could not be decoded as an image
            val bitmap = BitmapFactory.decodeStream(responseInputStream)
            if (bitmap != null) return Pair(responseCode, bitmap) else return Pair(499, null)

        } finally {
            try {
                // Closing errors are ignored so disconnect still runs.
                responseInputStream?.close()
            }catch (e: IOException) {
            }
            connection.disconnect()
        }
    }
}
