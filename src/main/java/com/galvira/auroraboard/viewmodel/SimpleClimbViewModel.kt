/*
 * Backs a screen that shows one climb. The Factory builds the view model, registers the climb's
 * UUID and selects it. After that the selection cannot move, because setting a climb and stepping
 * to the next or previous climb are all refused. Warning, change and tag calls are passed to a
 * TagStuff instance and mirroring to a MirrorStuff instance, so that state lives in those helpers.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

class SimpleClimbViewModel: ViewModel(), Climb2ViewModel
{
   // Only goToClimb assigns this, and only with a UUID already in climbUUIDs, so it stays null
   // until such a call.
   override var selectedClimbUUID: String? = null
      private set(value: String?) {
         if (field != value) {
            field = value
         }
      }

   // Keeps insertion order and holds no duplicates, since addNewlySetClimb checks contains before
   // adding.
   private val climbUUIDs = mutableListOf<String>()
   private val tagStuff = TagStuff()
   private val mirrorStuff = MirrorStuff()

   class Factory(val uuid: String): ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T: ViewModel> create(modelClass: Class<T>): T
      {
         // Reflection calls the public no-argument constructor of the requested class, and
         // getConstructor throws if there is none.
         val model = modelClass.getConstructor().newInstance() as ViewModel
         if (model is SimpleClimbViewModel) {
            // Adding must come first because goToClimb refuses unknown UUIDs; swapping these two
            // calls would leave selectedClimbUUID null.
            model.addNewlySetClimb(uuid)
            model.goToClimb(uuid)
         }
         return model as T
      }
   }

   override fun canSetClimb(): Boolean = false

   override fun canReconfigureWall(): Boolean = true

   override fun getWall2(climb: Climb): Wall?
   {
      return AllServices.giveMeWallToDisplay(climb)
   }

   override fun addNewlySetClimb(climbUUID: String)
   {
      if (!climbUUIDs.contains(climbUUID)) {
         climbUUIDs.add(climbUUID)
      }
   }

   override fun reloadClimb(uuid: String)
   {  // Do Nothing
   }

   override fun removeClimb(uuid: String)
   {  // Do Nothing
   }

   // For example, goToClimb("x") before addNewlySetClimb("x") returns false and keeps the current
   // selection.
   override fun goToClimb(climbUUID: String): Boolean
   {
      if (climbUUIDs.contains(climbUUID)) {
         selectedClimbUUID = climbUUID
         return true
      }
      return false
   }

   override fun selectNextClimb(): Boolean = false

   override fun selectPreviousClimb(): Boolean = false

   override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) = tagStuff.observeWarning(owner, observer)

   override fun clearWarning() = tagStuff.clearWarning()

   override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) = tagStuff.observeChanged(owner, observer)

   override fun clearChanged() = tagStuff.clearChanged()

   override fun toggleTag(entityUUID: String, name: String) = tagStuff.toggleTag(entityUUID, name)

   override val mirrored: Boolean get() = mirrorStuff.mirrored

   override fun toggleMirrored() = mirrorStuff.toggleMirrored()
}
