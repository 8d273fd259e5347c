package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.bizop.ExpungeWall
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class StdHomeViewModel: ViewModel() , HomeViewModel
{
   override fun observeUser(owner: LifecycleOwner, observer: Observer<User>) = user.observe(owner, observer)

   override fun observeWalls(owner: LifecycleOwner, observer: Observer<List<Wall>>) = walls.observe(owner, observer)

   private var isInitialized = false
   private var userId: Int? = null
   private val user = MutableLiveData<User>()
   private val walls = MutableLiveData<List<Wall>>()
   private lateinit var expungeWall: ExpungeWall

   override fun init(userId: Int, expungeWall: ExpungeWall)
   {
      // Only the first call that reads the user takes effect. Later calls with another userId
      // or expungeWall are ignored.
      if (isInitialized) return
      isInitialized = true

      this.userId = userId
      this.expungeWall = expungeWall

      // If reading the user fails, user keeps no value and a later init call tries again.
      try {
         val user = AllServices.readUser(userId)
         this.user.value = user
      } catch (ex: Exception) {
         isInitialized = false
      }
   }

   override fun refreshWallSummaries()
   {
      try {
         // Before init, userId!! throws. The catch swallows it, so walls keeps its last value.
         walls.value = AllServices.readListedWalls(userId!!)
      } catch (ex: Exception) {
      }
   }

   override fun expungeWall(wallUUID: String)
   {
      try {
         // Before init, the lateinit access throws, and the catch swallows it along with any
         // failure from execute, then reloads the wall list.
         expungeWall.execute(wallUUID)
      } catch (ex: Exception) {
         refreshWallSummaries()
      }
   }
}
