/*
 * Loads one user's profile from the central server with an authenticated HTTPS GET to
 * v2/users/<id> and reports it through ReadProfileCallbacks. The call blocks while it connects and
 * reads the whole body. A 200 response is parsed from its user object, a 404 goes to the not-found
 * callback, and any other result falls through to the failure callback. The finally block releases
 * the streams and the connection.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.profileFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerReadProfile(
	domain: String,
	token: String,
	userID: Int,
	callbacks: ReadProfileCallbacks
) {
	var connection: HttpURLConnection? = null
	var inputStream: InputStream? = null
	var outputStream: ByteArrayOutputStream? = null
	try {
		// prepare the connection
		val uriBuilder = Uri.Builder()
		uriBuilder.scheme("https")
		uriBuilder.encodedAuthority(domain)
		uriBuilder.appendPath("v2")
		uriBuilder.appendPath("users")
		uriBuilder.appendPath(userID.toString())
		val rawConnection = URL(uriBuilder.toString()).openConnection()
			?: throw NullPointerException("<remoteReadProfile> rawConnection is null.")
		connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<remoteReadProfile> connection is null.")
		connection.requestMethod = "GET"
		connection.setRequestProperty("Authorization", "Bearer $token")
		connection.doInput = true
		connection.doOutput = false

		// process the response
		val responseCode = connection.responseCode
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// prepare to read the response
			inputStream = connection.inputStream
				?: throw NullPointerException("<remoteReadProfile> responseInputStream is null.")

			// read the response
			outputStream = ByteArrayOutputStream()
			val buffer = ByteArray(1024)
			while (true) {
				val bytesRead = inputStream.read(buffer)
				if (bytesRead <= 0) break
				outputStream.write(buffer, 0, bytesRead)
			}
			val responseText = String(outputStream.toByteArray())
			val rootElement = JSONObject(responseText)

			// parse and return the data
			val userData = rootElement.getJSONObject("user")
			val profile = profileFromJSONData(userData)
			// A null profile does not return early, so control drops to the failure call below.
			if (profile != null) {
				callbacks.onReadProfileSuccess(profile)
				return
			}
		} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			callbacks.onReadProfileNotFound()
			// The success and not-found paths both return, so only unhandled outcomes reach the
			// shared failure call.
			return
		}
		callbacks.onReadProfileFailure()
	} catch (exception: Exception) {
		Log.d("<AuroraBoard>", "<centralServerReadProfile> Exception: $exception")
		callbacks.onReadProfileFailure()
	} finally {
		try {
			outputStream?.close()
		} catch (exception: IOException) {}
		try {
			inputStream?.close()
		} catch (exception: IOException) {}
		connection?.disconnect()
	}
}
