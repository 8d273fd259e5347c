/*
 * Creates or replaces a wall and then asks for an immediate sync. Validation runs before any
 * write, so invalid details throw ValidationException and leave storage untouched. With a non-null
 * old UUID, the old wall is expunged locally before the new one is saved.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallFromWallDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class FullBuildWall(private val syncer: LimitedSyncer) : BuildWall {
    override fun execute(oldWallUUID : String?, wallDetails: WallDetails) {
        val errorMessages = AllServices.validateWallDetails(wallDetails)
        if(errorMessages.isNotEmpty()) throw ValidationException(errorMessages)
        val wall : Wall = createWallFromWallDetails(wallDetails)
        if(oldWallUUID != null) AllServices.localExpungeWall(oldWallUUID)
        AllServices.saveWall(wall)
        // The sync outcome is ignored. The caller returns without waiting for success.
        val callback = fun(synced : Boolean) { }
        syncer.syncNow(callback)
    }
}
