/*
 * Fetches the user's activity events from the central server with a bearer-token GET and reports
 * the result through the callbacks. A 200 response body is read fully, parsed as JSON and turned
 * into feed events. Any other status, or any exception, goes to the failure callback. The streams
 * are closed and the connection disconnected in finally on every path.
 */
package com.galvira.auroraboard.remote

import android.net.Uri
import android.util.Log

import com.galvira.auroraboard.model.feedEventsFromJSONData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun centralServerReadFeedEvents(domain: String, token: String, callbacks: ReadFeedEventsCallbacks) {
  var connection: HttpURLConnection? = null
  var responseInputStream: InputStream? = null
  var responseOutputStream: ByteArrayOutputStream? = null

  try {
    val uri = Uri.Builder()
    uri.scheme("https")
    uri.authority(domain)
    uri.appendPath("v2")
    uri.appendPath("activities")
    uri.appendQueryParameter("types", "user")

    val url = URL(uri.toString())
    val rawConnection = url.openConnection() ?: throw NullPointerException("<centralServerReadFeedEvents> rawConnection is null.")
    // If the connection is not HTTP, the thrown exception is caught below and reported as a
    // failure.
    connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("<centralServerReadFeedEvents> connection is null.")

    connection.requestMethod = "GET"

    connection.setRequestProperty("Authorization", "Bearer ${token}")
    connection.doInput = true
    connection.doOutput = false

    val responseCode = connection.responseCode
    if (responseCode == 200) {
      responseInputStream = connection.inputStream ?: throw NullPointerException("<centralServerReadFeedEvents> responseInputStream is null.")
      responseOutputStream = ByteArrayOutputStream()

      val buffer = ByteArray(1024)
      // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end of the
      // stream.
      while (true) {
        val readCount = responseInputStream.read(buffer)
        if (readCount <= 0) {
          break
        }

        responseOutputStream.write(buffer, 0, readCount)
      }

      val responseNSData = responseOutputStream.toByteArray()
      // The bytes are decoded with the platform default charset.
      val responseString = String(responseNSData)
      val responseJSONObject = JSONObject(responseString)
      // A response without an "activities" key counts as success with no events.
      val feedEvents = if (responseJSONObject.has("activities")) {
        feedEventsFromJSONData(responseJSONObject.getJSONArray("activities"))
      } else {
        emptyList()
      }

      callbacks.onReadFeedEventsSuccess(feedEvents)
    } else {
      callbacks.onReadFeedEventsFailure()
    }
  } catch (e: Exception) {
    // This also catches JSON parse errors and any exception thrown by the success callback.
    Log.d("<AuroraBoard>", "<centralServerReadFeedEvents> Exception: " + e)

    callbacks.onReadFeedEventsFailure()
  } finally {
    // Each close has its own guard, so one failing close cannot skip the rest of the cleanup.
    try {
      responseOutputStream?.close()
    } catch (e: IOException) {
      // Intentionally do nothing.
    }

    try {
      responseInputStream?.close()
    } catch (e: IOException) {
      // Intentionally do nothing.
    }

    connection?.disconnect()
  }
}
