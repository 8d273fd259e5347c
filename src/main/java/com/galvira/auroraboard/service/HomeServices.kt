/*
 * Builds a new FullExpungeWall around the injected syncer on each getExpungeWall call;
 * setSyncServices must run first, or the lateinit read throws.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.bizop.ExpungeWall
import com.galvira.auroraboard.bizop.FullExpungeWall

object HomeServices {
    private lateinit var _syncServices: SyncServices

    fun setSyncServices(syncServices: SyncServices) {
        _syncServices = syncServices
    }

    fun getExpungeWall(): ExpungeWall {
        return FullExpungeWall(_syncServices.syncer)
    }
}
