/*
 * Builds a SetClimbViewModel from climb editing inputs plus the current session's user id, parks
 * it in ViewModelCache and hands back the cache key. Collaborators arrive through the setters and
 * sit in lateinit fields, so each setter must run before the matching member is read.
 * bluetoothService is looked up through the locator on each read rather than stored here.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

object ClimbsServices {
    private lateinit var bluetoothServiceLocator: BluetoothServiceLocator
    /**
     * Reads the locator's property on every access, so a later setBlueToothService call is seen
     * here.
     */
    val bluetoothService: BluetoothService get() = bluetoothServiceLocator.bluetoothService

    private lateinit var _viewModelCache: ViewModelCache
    private lateinit var _syncServices: SyncServices

    fun setSyncServices(syncServices: SyncServices) {
        _syncServices = syncServices
    }

    fun setViewModelCache(viewModelCache: ViewModelCache) {
        _viewModelCache = viewModelCache
    }

    fun setBluetoothServiceLocator(bluetoothServiceLocator: BluetoothServiceLocator) {
        this.bluetoothServiceLocator = bluetoothServiceLocator
    }

    /**
     * Returns the cache key for the new view model, or null when no session user id is available.
     */
    fun cacheSetClimbViewModel(uuid: String?,
                               type: ClimbType,
                               name: String,
                               description: String,
                               climbPlacements: List<ClimbPlacement>,
                               framesCount: Int,
                               framesPace: Int,
                               isDraft: Boolean,
                               wall: Wall,
                               minHoldsPerFrame: Int?,
                               maxHoldsPerFrame: Int?): String? {
        // A missing session, or a session whose userId is null, returns null before anything is
        // built or cached.
        val userId: Int = AllServices.readSession()?.userId ?: return null

        val setClimbViewModel = SetClimbViewModel(
            uuid,
            type,
            name,
            description,
            climbPlacements.toMutableList(),
            framesCount,
            framesPace,
            isDraft,
            userId,
            wall,
            minHoldsPerFrame,
            maxHoldsPerFrame)

        // The key is the only handle to this view model; it stays cached until
        // ViewModelCache.clearCaches removes it.
        return _viewModelCache.cacheViewModel(setClimbViewModel)
    }
}
