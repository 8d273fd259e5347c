/*
 * Supplies the typed navigation action from the exhibits screen to the exhibit detail destination.
 * exhibitsDetailAction wraps a Wall in a private NavDirections whose action id is
 * exhibits_detail_action and whose argument bundle stores the wall under "wall", with the same
 * Parcelable-then-Serializable choice that ExhibitsFragmentArgs.fromBundle reads.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

/**
 * The private constructor blocks instances; callers use the companion function.
 */
class ExhibitsFragmentDirections private constructor() {

  companion object {

    fun exhibitsDetailAction(wall: Wall): NavDirections {

      return ExhibitsDetailAction(wall)
    }
  }

  private data class ExhibitsDetailAction(

    val wall: Wall

  ) : NavDirections {

    override val actionId = R.id.exhibits_detail_action

    /**
     * A getter, so every access builds a new Bundle from the current wall.
     */
    override val arguments: Bundle
      @Suppress("CAST_NEVER_SUCCEEDS")
      get() {
        val exhibitsResult = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
          exhibitsResult.putParcelable("wall", this.wall as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
          exhibitsResult.putSerializable("wall", this.wall as Serializable)
        } else {
          throw UnsupportedOperationException(Wall::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return exhibitsResult
      }
  }
}
