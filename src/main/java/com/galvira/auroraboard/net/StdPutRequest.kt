/*
 * Sends PUT requests through a BodyRequest, which has no fields, so one instance serves every
 * call.
 */
package com.galvira.auroraboard.net

import java.io.IOException

class StdPutRequest: PutRequest {
    private val bodyRequest = BodyRequest()
    @Throws(IOException::class) override fun execute(url: String, token: String?, contentType: String, body: String): Pair<Int, String> {
        return bodyRequest.execute("PUT", url, token, contentType, body)
    }
}
