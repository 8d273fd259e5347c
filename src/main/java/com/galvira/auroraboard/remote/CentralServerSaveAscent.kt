/*
 * Saves an ascent on the central server with an authenticated HTTPS PUT to v1/ascents/<uuid>,
 * sending the ascent details as a JSON body. The call blocks while it writes the body and reads
 * the reply. Success means a 200 response whose JSON holds an events array. Those events are first
 * passed to HandleSaveAscentServerEvents, and then SaveAscentCallbacks receives the saved details.
 * Anything else, including an exception, goes to the failure callback. The finally block closes
 * the response buffer, the response stream and the request stream, then disconnects.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.model.AscentDetails

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat

import org.json.JSONObject

fun centralServerSaveAscent(
	domain: String,
	token: String,
	details: AscentDetails,
	handleServerEvents: HandleSaveAscentServerEvents,
	callbacks: SaveAscentCallbacks
) {
	var connection: HttpURLConnection? = null
	var connectionOutputStream: OutputStream? = null
	var responseInputStream: InputStream? = null
	var responseOutputStream: ByteArrayOutputStream? = null
	try {
		// timestamp with microsecond precision, as the server expects
		val jdbcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")

		// prepare the connection
		val urlString = "https://$domain/v1/ascents/${details.uuid}"
		val rawConnection = URL(urlString).openConnection()
			?: throw NullPointerException("<centralServerSaveAscent> rawConnection is null.")
		connection = rawConnection as? HttpURLConnection
			?: throw NullPointerException("<centralServerSaveAscent> connection is null.")
		connection.requestMethod = "PUT"
		connection.setRequestProperty("Content-Type", "application/json")
		connection.setRequestProperty("Authorization", "Bearer $token")
		connection.doInput = true
		connection.doOutput = true

		// write the request data
		val requestBodyJSON = JSONObject()
		requestBodyJSON.put("uuid", details.uuid)
		requestBodyJSON.put("climb_uuid", details.climbUUID)
		requestBodyJSON.put("angle", details.angle)
		requestBodyJSON.put("is_mirror", details.isMirror)
		requestBodyJSON.put("user_id", details.userID)
		requestBodyJSON.put("attempt_id", details.attemptID)
		requestBodyJSON.put("quality", details.quality)
		requestBodyJSON.put("difficulty", details.difficulty)
		requestBodyJSON.put("is_benchmark", details.isBenchmark)
		requestBodyJSON.put("comment", details.comment)
		// The pattern pads milliseconds with three literal zeros, so 12:30:05.123 becomes
		// 12:30:05.123000. Formatting uses the default time zone and locale.
		requestBodyJSON.put("climbed_at", jdbcFormat.format(details.climbedAt))
		val requestText = requestBodyJSON.toString()
		val requestBytes = requestText.toByteArray()
		// The fixed length is the UTF-8 byte count, not the character count; for example, an é in
		// the comment counts as two bytes. This lets the body stream without chunking, and writing
		// a different number of bytes fails the request.
		connection.setFixedLengthStreamingMode(requestBytes.size)
		val rawConnectionOutputStream = connection.outputStream
			?: throw NullPointerException("<centralServerSaveAscent> connectionOutputStream is null.")
		connectionOutputStream = BufferedOutputStream(rawConnectionOutputStream)
		connectionOutputStream.write(requestBytes)
		// flush pushes the buffered bytes to the connection before responseCode is read, which
		// completes the request.
		connectionOutputStream.flush()

		// process the response
		val responseCode = connection.responseCode
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// prepare to read the response
			responseInputStream = connection.inputStream
				?: throw NullPointerException("<centralServerSaveAscent> responseInputStream is null.")

			// read the response
			responseOutputStream = ByteArrayOutputStream()
			val buffer = ByteArray(1024)
			while (true) {
				val bytesRead = responseInputStream.read(buffer)
				if (bytesRead <= 0) break
				responseOutputStream.write(buffer, 0, bytesRead)
			}
			val responseText = String(responseOutputStream.toByteArray())
			val rootElement = JSONObject(responseText)

			// parse and return the data
			if (rootElement.has("events")) {
				val events = rootElement.getJSONArray("events")
				// The events are handed over before the success callback. If handling throws, the
				// catch reports a failure instead of a success.
				handleServerEvents.handleSaveAscentServerEvents(events)
				callbacks.onSaveAscentSuccess(details)
				return
			}
		}
		Log.d("<AuroraBoard>", "<centralServerSaveAscent> Unsupported response code: $responseCode")
		callbacks.onSaveAscentFailure()
	} catch (exception: Exception) {
		Log.d("<AuroraBoard>", "<centralServerSaveAscent> Caught exception: $exception")
		callbacks.onSaveAscentFailure()
	} finally {
		try {
			responseOutputStream?.close()
		} catch (exception: IOException) {}
		try {
			responseInputStream?.close()
		} catch (exception: IOException) {}
		try {
			// Closing the BufferedOutputStream also closes the connection's output stream beneath
			// it.
			connectionOutputStream?.close()
		} catch (exception: IOException) {}
		connection?.disconnect()
	}
}
