/*
 * Supplies the sync operation with response bodies by wrapping the raw reply text in a
 * CentralServerSyncResponseBody.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncResponseBody
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory

class CentralServerSyncResponseBodyFactory: SyncResponseBodyFactory {

    override fun execute (
        body: String
    ): SyncResponseBody {
        return CentralServerSyncResponseBody(body)
    }

}
