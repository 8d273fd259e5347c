/*
 * Removes a wall locally, then requests an immediate sync whose result is discarded.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class FullExpungeWall(private val syncer: LimitedSyncer) : ExpungeWall {
    override fun execute(wallUUID : String) {
        AllServices.localExpungeWall(wallUUID)
        val callback = fun(synced : Boolean) { }
        syncer.syncNow(callback)
    }
}
