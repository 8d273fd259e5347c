/*
 * Declares what a climb-browsing view model offers: the selected climb UUID and a mirrored flag,
 * moving between climbs, adding, reloading and removing climbs, toggling tags and looking up a
 * climb's wall. A changed flag and a nullable warning are observed through a LifecycleOwner, and
 * each has its own clear method.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall

interface Climb2ViewModel {
    val mirrored: Boolean
    val selectedClimbUUID: String?

    fun addNewlySetClimb(climbUUID: String)
    fun canReconfigureWall(): Boolean
    fun canSetClimb(): Boolean
    fun clearChanged()
    fun clearWarning()
    fun getWall2(climb: Climb): Wall?
    fun goToClimb(climbUUID: String): Boolean
    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>)
    fun reloadClimb(uuid: String)
    fun removeClimb(uuid: String)
    fun selectNextClimb(): Boolean
    fun selectPreviousClimb(): Boolean
    fun toggleMirrored()
    fun toggleTag(entityUUID: String, name: String)
}
