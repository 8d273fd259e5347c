/*
 * Fetches a user's list of related profiles from the central server with an authenticated GET and
 * reports the outcome through ReadUserFollowsCallbacks. centralServerReadUserFollows builds the
 * request path from the user ID and type, reads the whole body into memory, parses it as JSON and
 * turns each entry of the users array into a Profile. A non-200 status or any thrown exception
 * ends in onReadUserFollowsFailure. The finally block releases the buffer, stream and connection
 * whatever the outcome. The call blocks on network I/O, so it must run off the main thread.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.profileFromJSONData
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONArray
import org.json.JSONObject

fun centralServerReadUserFollows(
    domain: String,
    token: String,
    userID: Int,
    type: String,
    callbacks: ReadUserFollowsCallbacks
) {
    var connection: HttpURLConnection? = null
    var stream: InputStream? = null
    var result: ByteArrayOutputStream? = null
    try {
        val builder = Uri.Builder()
        builder.scheme("https")
        // The domain goes in unencoded, so it may carry a port, while each appended segment is
        // encoded; for userID 42 and type T the path becomes v2/users/42/T.
        builder.encodedAuthority(domain)
        builder.appendPath("v2")
        builder.appendPath("users")
        builder.appendPath("$userID")
        builder.appendPath(type)
        val url = URL(builder.toString())
        val rawConnection: URLConnection? = url.openConnection()
        if (rawConnection == null) {
            throw NullPointerException("<centralServerReadUserFollows> rawConnection is null.")
        }
        // A connection that is not HTTP casts to null here and is then treated as an error.
        connection = rawConnection as? HttpURLConnection
        if (connection == null) {
            throw NullPointerException("<centralServerReadUserFollows> connection is null.")
        }
        connection.setRequestMethod("GET")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setDoInput(true)
        connection.setDoOutput(false)
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            stream = connection.getInputStream()
            if (stream == null) {
                throw NullPointerException("<centralServerReadUserFollows> responseInputStream is null.")
            }
            result = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            // read returns -1 at end of stream, which ends the loop.
            while ((stream.read(buffer).also({ length = it })) > 0) {
                result.write(buffer, 0, length)
            }
            val responseDataByteArray = result.toByteArray()
            val responseString = String(responseDataByteArray, Charsets.UTF_8)
            val responseObject = JSONObject(responseString)
            val profiles: MutableList<Profile> = mutableListOf()
            // A body without a users key still reports success with an empty list, and entries the
            // parser rejects as null are dropped.
            if (responseObject.has("users")) {
                val profilesArray: JSONArray = responseObject.getJSONArray("users")
                for (i in 0 until profilesArray.length()) {
                    val profileJSON = profilesArray.getJSONObject(i)
                    val profile = profileFromJSONData(profileJSON)
                    if (profile != null) {
                        profiles.add(profile)
                    }
                }
            }
            callbacks.onReadUserFollowsSuccess(profiles)
        } else {
            callbacks.onReadUserFollowsFailure()
        }
    } catch (e: Exception) {
        Log.d("<AuroraBoard>", "<centralServerReadUserFollows> Exception: $e")
        callbacks.onReadUserFollowsFailure()
    } finally {
        // Each close runs in its own try, so one failing close cannot skip the ones after it.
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
