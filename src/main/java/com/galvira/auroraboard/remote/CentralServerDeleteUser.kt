/*
 * Sends a form-encoded POST asking the server to delete a user, given the user ID and password,
 * with the session and app-check tokens sent as cookies. The outcome goes to the callbacks:
 * onDeleteUserSuccess on 200, and validation errors parsed from a 422 JSON body. Any other status,
 * a 422 body without usable errors, or any exception leads to onDeleteUserFailure. The network
 * calls are synchronous, so the caller blocks until the exchange finishes.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.deleteUserValidationErrorsFromJSONData
import com.galvira.auroraboard.net.writeRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

fun centralServerDeleteUser(
    domain: String,
    sessionToken: String,
    appcheckToken: String,
    userID: Int,
    password: String,
    callbacks: DeleteUserCallbacks
) {
    // These are declared outside the try so the finally block can release whatever was opened
    // before a failure.
    var connection: HttpURLConnection? = null
    var responseBufferStream: ByteArrayOutputStream? = null
    var responseInputStream: InputStream? = null

    try {
        val url = "https://${domain}/users/delete"

        val rawConnection= URL(url).openConnection()
            ?: throw NullPointerException("<centralServerDelistAscent> rawConnection is null.")

        connection = rawConnection as? HttpURLConnection
            ?: throw NullPointerException("<centralServerDelistAscent> connection is null.")

        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cookie", "token=$sessionToken; appcheck=$appcheckToken")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.doInput = true
        connection.doOutput = true

        val encodedUserID = urlencode("user_id", userID)
        val encodedPassword = urlencode("password", password)
        // The pairs are joined with & in the application/x-www-form-urlencoded form declared
        // above.
        val requestBody = encodedUserID + "&" + encodedPassword

        writeRequestBody(connection, requestBody)

        // Reading responseCode sends the request and waits for the status line.
        val responseCode = connection.responseCode
        when (responseCode) {
            200 -> {
                callbacks.onDeleteUserSuccess()
            }
            422 -> {
                // For error statuses, HttpURLConnection delivers the body on errorStream;
                // getInputStream would throw for a 4xx code.
                responseInputStream = connection.errorStream
                    ?: throw NullPointerException("<centralServerDeleteUser> responseInputStream is null.")

                val byteStream = ByteArrayOutputStream()
                responseBufferStream = byteStream

                // Copies the body in 1 KB chunks; read returns -1 at the end of the stream, which
                // ends the loop.
                val buffer = ByteArray(1024)
                while (true) {
                    val byteCount = responseInputStream.read(buffer)
                    if (byteCount <= 0) {
                        break
                    }
                    byteStream.write(buffer, 0, byteCount)
                }

                val responseData = byteStream.toByteArray()
                // The whole body is collected before decoding, so a multi-byte UTF-8 character
                // split across two chunks still decodes correctly.
                val responseValue = String(responseData, Charsets.UTF_8)
                val jsonData = JSONObject(responseValue)

                val validationErrors = deleteUserValidationErrorsFromJSONData(jsonData)
                // When the JSON yields no validation errors, the 422 is handled like any
                // unexpected status.
                if (validationErrors != null) {
                    callbacks.onDeleteUserValidationErrors(validationErrors)
                } else {
                    Log.d("<AuroraBoard>", "<centralServerDeleteUser> Unsupported response code: $responseCode")
                    callbacks.onDeleteUserFailure()
                }
            }
            else -> {
                Log.d("<AuroraBoard>", "<centralServerDeleteUser> Unsupported response code: $responseCode")
                callbacks.onDeleteUserFailure()
            }
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerDeleteUser> Caught exception: $e")
        callbacks.onDeleteUserFailure()
    } finally {
        // Close errors are swallowed so that cleanup cannot disturb the outcome already reported,
        // and disconnect still runs.
        try {
            responseBufferStream?.close()
        } catch (e: IOException) {
        }

        try {
            responseInputStream?.close()
        } catch (e: IOException) {
        }

        connection?.disconnect()
    }
}
