/*
 * Builds the navigation directions that leave the profile screen. The constructor is private, so
 * the companion's factory functions are the only way to create them. Only the follows action
 * carries arguments: a private data class holds them and packs them into a Bundle each time
 * arguments is read. The other three actions carry only an action ID.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import java.io.Serializable

class ProfileFragmentDirections private constructor() {
  private data class FollowsAction(
    val type: FollowsType,
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
  ) : NavDirections {
    override val actionId: Int = R.id.follows_action

    override val arguments: Bundle
      get() {
      val result = Bundle()
      // The storage form for type is chosen at runtime from FollowsType's class: Parcelable is
      // checked first, then Serializable. The Bundle keys must match the names the destination
      // reads.
      if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putParcelable("type", this.type as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
        result.putSerializable("type", this.type as Serializable)
      } else {
        // Fails when arguments is read, rather than sending a Bundle that lacks type.
        throw UnsupportedOperationException(FollowsType::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
      }
      result.putInt("userID", this.userID)
      result.putString("username", this.username)
      result.putBoolean("isVerified", this.isVerified)
      return result
    }
  }

  companion object {
    fun followsAction(
      type: FollowsType,
      userID: Int,
      username: String,
      isVerified: Boolean,
    ): NavDirections = FollowsAction(type, userID, username, isVerified)

    fun logbookAction(): NavDirections = ActionOnlyNavDirections(R.id.logbook_action)

    fun circuitAction(): NavDirections = ActionOnlyNavDirections(R.id.circuit_action)

    fun wallClimbsAction(): NavDirections = ActionOnlyNavDirections(R.id.wall_climbs_action)
  }
}
