/*
 * init takes a user id and an ExpungeWall operation. Observers of the User and of the Wall list
 * are tied to a LifecycleOwner, and walls can be refreshed or expunged by UUID.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.bizop.ExpungeWall
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.Wall

interface HomeViewModel {
    fun expungeWall(wallUUID: String)
    fun init(userId: Int, expungeWall: ExpungeWall)
    fun observeUser(owner: LifecycleOwner, observer: Observer<User>)
    fun observeWalls(owner: LifecycleOwner, observer: Observer<List<Wall>>)
    fun refreshWallSummaries()
}
