/*
 * Puts a body to a URL; returns status code and response text.
 */
package com.galvira.auroraboard.net

import java.io.IOException

interface PutRequest {
    @Throws(IOException::class) fun execute(url: String, token: String?, contentType: String, body: String): Pair<Int, String>
}
