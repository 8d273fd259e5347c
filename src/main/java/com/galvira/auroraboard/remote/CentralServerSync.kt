/*
 * Posts a sync request to the central server and hands the reply body to the injected factory,
 * which builds the SyncResponseBody. With a session the token is attached; without one the request
 * goes out with a null token. The status code is never checked, so any body, including an error
 * reply, reaches the factory.
 */
package com.galvira.auroraboard.remote

import android.util.Log
import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

class CentralServerSync (
    private val apiServer: APIServer,
    private val syncResponseBodyFactory: SyncResponseBodyFactory
): RemoteSync {

    override fun execute (
        session: Session?,
        requestBody: SyncRequestBody
    ): SyncResponseBody {
        var token: String? = null
        Log.d("<AuroraBoard>", "<sync> BEGIN CentralServerSync")
        if (session != null) {
            token = session.token
            Log.d("<AuroraBoard>", "<sync> A session token is present.")
        }
        Log.d("<AuroraBoard>", "<sync> The following is the JSON request body for sync.")
        // toString() builds the body text, and it is called again for the post below, so the body
        // text is produced twice.
        Log.d("<AuroraBoard>", "<sync>" + requestBody.toString())
        val response = apiServer.post(path = "/v1/sync", token = token, contentType = "application/json", body = requestBody.toString())
        val responseBody = response.second
        val syncResponseBody = syncResponseBodyFactory.execute(body = responseBody)
        Log.d("<AuroraBoard>", "<sync> END CentralServerSync")
        return syncResponseBody
    }

}
