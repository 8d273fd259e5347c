/*
 * Sends a user's profile edits to the central server as a multipart/form-data POST, then reports
 * the result through the callbacks. The whole body is first built in memory: name, email, the
 * public flag, and then an avatar part whose form depends on the avatar action. Because the body
 * is complete before sending, its exact length is known and the connection can stream it with a
 * fixed length. A 200 response reports success. A 400 response with an "errors" object reports
 * validation errors. Any other outcome, including any exception, reports failure, and the finally
 * block always releases the streams and the connection.
 */
package com.galvira.auroraboard.remote

import android.graphics.Bitmap
import android.util.Log
import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.profileValidationErrorsFromJSONData
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.UUID
import org.json.JSONObject

/**
 * Runs the whole HTTP exchange on the calling thread and blocks it until the response is read.
 */
fun centralServerSaveProfile(
    domain: String,
    token: String,
    details: ProfileDetails,
    callbacks: SaveProfileCallbacks
) {
    /* Initialise variables for cleanup later on. */
    var connection: HttpURLConnection? = null
    // These are declared outside the try so the finally block can close whatever was opened; a
    // null value means that step was never reached.
    var postRequestStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var responseOutputStream: ByteArrayOutputStream? = null

    try {
        /* Prepare the connection. */
        val url = URL("https://$domain/v2/users/${details.id}/profile")
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveProfile> rawConnection is null.")
        // A connection that is not an HttpURLConnection is turned into an exception here, which
        // the catch block reports as a failure.
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveProfile> connection is null.")
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A fresh UUID per call is the boundary. Each part opens with "--" plus the boundary, and
        // the body closes with "--" plus the boundary plus "--".
        val postBoundary = UUID.randomUUID().toString()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$postBoundary")
        connection.doInput = true
        // doOutput must be true for a request body to be written to the connection.
        connection.doOutput = true

        /* Prepare the post request. */
        val charset = Charset.forName("UTF-8")
        // The body is buffered here rather than written to the socket so its byte count can be
        // passed to setFixedLengthStreamingMode.
        val postRequestOutputStream = ByteArrayOutputStream()

        /* Add the name. */
        postRequestOutputStream.write("--$postBoundary\r\n".toByteArray(charset))
        postRequestOutputStream.write("Content-Disposition: form-data; name=\"name\"\r\n\r\n".toByteArray(charset))
        postRequestOutputStream.write("${details.name}\r\n".toByteArray(charset))

        /* Add the email address. */
        postRequestOutputStream.write("--$postBoundary\r\n".toByteArray(charset))
        postRequestOutputStream.write("Content-Disposition: form-data; name=\"email_address\"\r\n\r\n".toByteArray(charset))
        postRequestOutputStream.write("${details.emailAddress}\r\n".toByteArray(charset))

        /* Add the public toggle. */
        postRequestOutputStream.write("--$postBoundary\r\n".toByteArray(charset))
        postRequestOutputStream.write("Content-Disposition: form-data; name=\"is_public\"\r\n\r\n".toByteArray(charset))
        // The flag travels as the literal text true or false.
        postRequestOutputStream.write("${if (details.isPublic) "true" else "false"}\r\n".toByteArray(charset))

        /* Check what to do with the avatar. */
        when (details.avatarAction) {
            is AvatarUpload -> {
                /* Upload the new avatar. */
                postRequestOutputStream.write("--$postBoundary\r\n".toByteArray(charset))
                postRequestOutputStream.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n".toByteArray(charset))
                postRequestOutputStream.write("Content-Type: image/jpg\r\n\r\n".toByteArray(charset))
                // JPEG bytes at quality 100 go straight into the same buffer, between the part
                // headers and the closing CRLF.
                details.avatarAction.resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, postRequestOutputStream)
                postRequestOutputStream.write("\r\n".toByteArray(charset))
            }
            is AvatarClear -> {
                /* Remove the avatar. */
                postRequestOutputStream.write("--$postBoundary\r\n".toByteArray(charset))
                postRequestOutputStream.write("Content-Disposition: form-data; name=\"avatar\"\r\n\r\n".toByteArray(charset))
                // Clearing sends the text "null" as the avatar value, whereas the else branch
                // writes no avatar part at all.
                postRequestOutputStream.write("null\r\n".toByteArray(charset))
            }
            else -> {
                /* No avatar field is sent. */
            }
        }

        /* Finish the post request. */
        postRequestOutputStream.write("--$postBoundary--\r\n".toByteArray(charset))

        /* Prepare the output stream. */
        val postRequestBytes = postRequestOutputStream.toByteArray()
        // This must be set before the output stream is requested, and it must equal the bytes
        // written below. For example, a 512-byte buffer is declared as exactly 512 bytes.
        connection.setFixedLengthStreamingMode(postRequestBytes.size)
        val connectionOutputStream = connection.outputStream ?: throw NullPointerException("StdPostRequest: execute: connectionOutputStream is null.")
        // Assigned to the outer variable so the finally block closes it even if writing fails.
        postRequestStream = BufferedOutputStream(connectionOutputStream)

        /* Write the body. */
        postRequestStream.write(postRequestBytes)
        postRequestStream.flush()

        /* Process server response. */
        val responseCode = connection.responseCode
        when (responseCode) {
            200 -> {
                /* Successfully saved the profile. Notify the caller. */
                callbacks.onSaveProfileSuccess()
            }
            400 -> {
                /* Load the error response into a buffer. */
                responseInputStream = connection.errorStream ?: throw NullPointerException("<centralServerSaveProfile> responseInputStream is null.")
                responseOutputStream = ByteArrayOutputStream()
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream, or
                // 0.
                while (true) {
                    val readBytes = responseInputStream.read(buffer)
                    if (readBytes <= 0)
                        break
                    responseOutputStream.write(buffer, 0, readBytes)
                }
                val jsonString = String(responseOutputStream.toByteArray())
                // A body that is not valid JSON makes JSONObject throw, and the catch block turns
                // that into a failure.
                val jsonObject = JSONObject(jsonString)
                // A 400 response without an "errors" key cannot be mapped to field errors, so it
                // is reported as a plain failure.
                if (jsonObject.has("errors")) {
                    /* Convert the json into request errors. Notify the caller. */
                    val errorObject = jsonObject.getJSONObject("errors")
                    val errors = profileValidationErrorsFromJSONData(errorObject)
                    callbacks.onSaveProfileValidationErrors(errors)
                } else {
                    /* The response had an invalid format. Notify the caller. */
                    Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
                    callbacks.onSaveProfileFailure()
                }
            }
            else -> {
                /* The response had an unknown status code. Notify the caller. */
                Log.d("<AuroraBoard>", "<centralServerSaveProfile> Unsupported response code: $responseCode")
                callbacks.onSaveProfileFailure()
            }
        }

    } catch (exception: Exception) {
        /* There was an issue during the connection or response processing. Notify the caller. */
        Log.d("<AuroraBoard>", "<centralServerSaveProfile> Caught exception: $exception")
        callbacks.onSaveProfileFailure()
    } finally {
        /* Clean up. */
        try { responseOutputStream?.close() } catch (_: IOException) { }
        try { responseInputStream?.close() } catch (_: IOException) { }
        try { postRequestStream?.close() } catch (_: IOException) { }
        connection?.disconnect()
    }
}
