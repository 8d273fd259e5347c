/*
 * Sends a bodiless DELETE with an optional bearer token and treats only status 200 as success; any
 * other code, including 204, throws a RuntimeException, and the connection is still closed
 * afterwards.
 */
package com.galvira.auroraboard.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class StdDeleteRequest: DeleteRequest {
    @Throws(IOException::class) override fun execute(url: String, token: String?) {
        val rawConnection = URL(url).openConnection() ?: throw NullPointerException("StdDeleteRequest: rawConnection is null.")
        val connection = rawConnection as? HttpURLConnection ?: throw NullPointerException("StdPostRequest: connection is null.")

        try {
            connection.requestMethod = "DELETE"
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // Reading responseCode on the next line then waits for the server's reply.
            connection.connect()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw RuntimeException("StdDeleteRequest: Unsupported server response code ${connection.responseCode}.")
        } finally {
            connection.disconnect()
        }
    }
}
