/*
 * Sends a delete to a full URL, with an optional bearer token.
 */
package com.galvira.auroraboard.net

import java.io.IOException

interface DeleteRequest {
    @Throws(IOException::class) fun execute(url: String, token: String?)
}
