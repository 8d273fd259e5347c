/*
 * Fetches notifications from the central server with a bearer-authenticated HTTPS GET and reports
 * the outcome through ReadNotificationsCallbacks. The function blocks the calling thread while it
 * connects and reads. It builds the URL from the domain, the path segments and the filter, reads
 * the whole body into memory, and parses the notifications array. The resulting list goes back to
 * the caller together with the original filter. The finally block releases the streams and the
 * connection however the function exits.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.feedEventsFromJSONData
import com.galvira.auroraboard.model.NotificationsFilter

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerReadNotifications(
	domain: String,
	token: String,
	parameters: NotificationsFilter,
	callbacks: ReadNotificationsCallbacks,
	pathSegments: List<String> = listOf("v2", "notifications")
) {
	var connection: HttpURLConnection? = null
	var inputStream: InputStream? = null
	var outputStream: ByteArrayOutputStream? = null
	try {
		// prepare the connection
		val uriBuilder = Uri.Builder()
		uriBuilder.scheme("https")
		uriBuilder.encodedAuthority(domain)
		pathSegments.forEach { uriBuilder.appendPath(it) }
		// All types go into one comma-separated value, so [a, b] becomes types=a,b. An empty list
		// still sends types with an empty value.
		uriBuilder.appendQueryParameter("types", parameters.types.joinToString(","))
		val before = parameters.before
		// The before bound is sent only when the filter sets it.
		if (before != null) {
			uriBuilder.appendQueryParameter("before", before)
		}
		val rawConnection = URL(uriBuilder.toString()).openConnection()
			?: throw NullPointerException("<centralServerReadFeedEvents> rawConnection is null.")
		connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadFeedEvents> connection is null.")

		connection.requestMethod = "GET"
		connection.setRequestProperty("Authorization", "Bearer $token")
		connection.doInput = true
		connection.doOutput = false
		// Reading responseCode sends the request and blocks until the status line arrives.
		val responseCode = connection.responseCode
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// prepare to read the response
			inputStream = connection.inputStream
				?: throw NullPointerException("<centralServerReadFeedEvents> responseInputStream is null.")

			// read the response
			outputStream = ByteArrayOutputStream()
			val buffer = ByteArray(1024)
			while (true) {
				val bytesRead = inputStream.read(buffer)
				// read returns -1 at end of stream. A 0 also ends the loop.
				if (bytesRead <= 0) break
				outputStream.write(buffer, 0, bytesRead)
			}
			// The bytes are decoded with the platform default charset.
			val responseText = String(outputStream.toByteArray())
			val rootElement = JSONObject(responseText)

			// parse and return the data
			val feedEvents = if (rootElement.has("notifications")) {
				val feedEventsJSONData = rootElement.getJSONArray("notifications")
				feedEventsFromJSONData(feedEventsJSONData)
			} else {
				listOf()
			}
			callbacks.onReadNotificationsSuccess(feedEvents, parameters)
		} else {
			// Every status other than 200, including 404, is reported as a plain failure.
			callbacks.onReadNotificationsFailure(parameters)
		}
	} catch (exception: Exception) {
		Log.d("<AuroraBoard>", "<centralServerReadFeedEvents> Exception: $exception")
		callbacks.onReadNotificationsFailure(parameters)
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
