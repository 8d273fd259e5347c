/*
 * Reads climb info synchronously from a link with a bearer token, returning the parsed ClimbInfo
 * or throwing instead of using callbacks. remoteReadClimbInfo requires a 200 status and buffers
 * the whole body. It parses the body as a JSON object and hands that whole object to
 * climbInfoFromJSONData.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.climbInfoFromJSONData
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun remoteReadClimbInfo(
    link: String,
    token: String
): ClimbInfo {
    Log.d("<AuroraBoard>", "<remoteReadClimbInfo> BEGIN $link")
    val rawConnection = URL(link).openConnection()
    if (rawConnection == null) {
        throw NullPointerException("<remoteReadClimbInfo> rawConnection is null.")
    }
    val connection = rawConnection as? HttpURLConnection
    if (connection == null) {
        throw NullPointerException("<remoteReadClimbInfo> connection is null.")
    }
    connection.setRequestMethod("GET")
    connection.setRequestProperty("Authorization", "Bearer $token")
    connection.setDoInput(true)
    connection.setDoOutput(false)

    try {
        // Any status other than 200, including 404, throws RuntimeException rather than returning
        // a value.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.d("<AuroraBoard>", "<remoteReadClimbInfo> END Failure. Will throw.")
            throw RuntimeException("Could not read climb info.")
        }
        val stream = connection.getInputStream()
        if (stream == null) {
            throw NullPointerException("<remoteReadClimbInfo> responseInputStream is null.")
        }
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int
        try {
            while ((stream.read(buffer).also({ length = it })) > 0) {
                result.write(buffer, 0, length)
            }
        } finally {
            stream.close()
        }
        val responseDataByteArray = result.toByteArray()
        val responseString = String(responseDataByteArray, Charsets.UTF_8)
        val responseObject = JSONObject(responseString)
        val climbInfo = climbInfoFromJSONData(responseObject)
        Log.d("<AuroraBoard>", "<remoteReadClimbInfo> END")
        // A null parse result becomes an exception, so callers never receive null from this
        // function.
        return climbInfo ?: throw RuntimeException("Could not parse climb info.")
    } finally {
        connection.disconnect()
    }
}
