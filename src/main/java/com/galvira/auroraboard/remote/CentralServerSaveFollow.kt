/*
 * Posts a follow relationship between two user IDs to /v2/follows and reports the outcome through
 * SaveFollowCallbacks instead of a return value. The state is sent as a lowercase string and the
 * body with a fixed length. On a 200 reply the whole response is read into memory and its "follow"
 * object is parsed with followFromJSONData. Success is reported only when that parse gives a
 * non-null Follow; every other path, including any exception, ends in onSaveFollowFailure.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.followFromJSONData

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerSaveFollow(domain: String, token: String, followeeID: Int, followerID: Int, state: Follow.State, callbacks: SaveFollowCallbacks) {
    var url: URL? = null
    var connection : HttpURLConnection? = null
    var connectionOutputStream: OutputStream? = null
    var responseInputStream: InputStream? = null
    var baos: ByteArrayOutputStream? = null
    try {
        url = URL("https://" + domain + "/v2/follows")
        val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerSaveFollow> rawConnection is null.")
        connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerSaveFollow> connection is null.")
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer " + token)
        connection.doInput = true
        connection.doOutput = true

        val followObject = JSONObject()
        followObject.put("followee_id", followeeID)
        followObject.put("follower_id", followerID)
        // The when is used as an expression, so it must stay exhaustive: a new Follow.State value
        // will not compile until it is given a string here.
        followObject.put("state", when (state) {
            Follow.State.NONE -> "none"
            Follow.State.PENDING -> "pending"
            Follow.State.ACCEPTED -> "accepted"
            Follow.State.DECLINED -> "declined"
            Follow.State.BLOCKED -> "blocked"
            Follow.State.UNFOLLOWED -> "unfollowed"
        })
        val followData = followObject.toString().toByteArray()

        connection.setFixedLengthStreamingMode(followData.size)
        connectionOutputStream = BufferedOutputStream(connection.outputStream ?: throw NullPointerException("<centralServerSaveFollow> connectionOutputStream is null."))

        connectionOutputStream.write(followData)
        connectionOutputStream.flush()
        val responseCode = connection.responseCode
        if (responseCode == 200) {
            responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerSaveFollow> responseInputStream is null.")
            baos = ByteArrayOutputStream()
            val bytes = ByteArray(1024)
            var count: Int
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is appended, so a 2500-byte body could arrive as 1024, 1024 and 452.
            while (responseInputStream.read(bytes).also { count = it } > 0) {
                baos.write(bytes, 0, count)
            }
            val responseObject = JSONObject(String(baos.toByteArray()))
            if (responseObject.has("follow")) {
                val follow = followFromJSONData(responseObject.getJSONObject("follow"))
                if (follow != null) {
                    // The callback runs inside the try, so an exception thrown from it is caught
                    // and followed by onSaveFollowFailure; the finally block still closes
                    // everything after the return.
                    callbacks.onSaveFollowSuccess(follow)
                    return // Avoid calling the onSaveFollowFailure() callback, right below this block.
                }
            }
        }
        // This line is also reached on a 200 reply whose body has no usable "follow" object, so
        // the logged code may be 200.
        Log.d("<AuroraBoard>", "<centralServerSaveFollow> Unsupported response code: $responseCode")
        callbacks.onSaveFollowFailure()
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerSaveFollow> Caught exception: $e")
        callbacks.onSaveFollowFailure()
    } finally {
        try {
            baos?.close()
        } catch (e: IOException) {}
        try {
            responseInputStream?.close()
        } catch (e: IOException) {}
        try {
            connectionOutputStream?.close()
        } catch (e: IOException) {}
        connection?.disconnect()
    }
}
