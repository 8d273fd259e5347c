/*
 * Contract for sending a sync request to the server and returning its parsed reply.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session
import java.io.IOException
import org.json.JSONException

interface RemoteSync {
    @Throws(IOException::class, JSONException::class)
    fun execute(session: Session?, requestBody: SyncRequestBody): SyncResponseBody
}
