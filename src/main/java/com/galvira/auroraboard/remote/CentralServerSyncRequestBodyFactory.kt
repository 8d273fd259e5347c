/*
 * Creates CentralServerSyncRequestBody instances for the sync operation, passing every argument
 * through unchanged by name. No JSON is built here; the body's text is produced later, each time
 * toString is called on the result.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

class CentralServerSyncRequestBodyFactory: SyncRequestBodyFactory {

    override fun execute (
        sharedSyncs: List<SharedSync>,
        session: Session?,
        walls: List<Wall>?,
        wallExpungements: List<WallExpungement>?,
        userSyncs: List<UserSync>?
    ): SyncRequestBody {
        return CentralServerSyncRequestBody(sharedSyncs = sharedSyncs, session = session, walls = walls, wallExpungements = wallExpungements, userSyncs = userSyncs)
    }

}
