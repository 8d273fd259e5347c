/*
 * Builds the outgoing sync body. Session, walls, expungements and user syncs are nullable because
 * StdSync passes null for them when nobody is signed in.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement

interface SyncRequestBodyFactory {
    fun execute(
        sharedSyncs : List<SharedSync>,
        session : Session?,
        walls : List<Wall>?,
        wallExpungements: List<WallExpungement>?,
        userSyncs: List<UserSync>?
    ) : SyncRequestBody
}
