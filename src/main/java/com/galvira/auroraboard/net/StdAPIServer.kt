/*
 * Builds full URLs from a fixed protocol and host and hands each call to the injected request
 * object for its verb, so the transport for each verb can be swapped without touching callers.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap
import java.io.IOException

class StdAPIServer(private val protocol: String, private val host: String, private val imageContext: String, private val postRequest: PostRequest,
                   private val putRequest: PutRequest, private val deleteRequest: DeleteRequest, private val getImageRequest: GetImageRequest): APIServer {

    @Throws(IOException::class) override fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String> {
        // The path is appended right after the host, so it must begin with a slash.
        return postRequest.execute("$protocol://$host$path", token, contentType, body)
    }

    @Throws(IOException::class) override fun put(path: String, token: String?, contentType: String, body: String): Pair<Int, String> {
        return putRequest.execute("$protocol://$host$path", token, contentType, body)
    }

    @Throws(IOException::class) override fun delete(path: String, token: String?) {
        deleteRequest.execute("$protocol://$host$path", token)
    }

    /**
     * Unlike the other calls, this inserts the slashes itself, so imageContext and filename are
     * passed without leading or trailing slashes.
     */
    @Throws(IOException::class) override fun getImage(filename: String): Pair<Int, Bitmap?> = getImageRequest.execute("$protocol://$host/$imageContext/$filename")
}
