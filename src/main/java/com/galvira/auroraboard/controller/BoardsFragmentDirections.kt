/*
 * Builds navigation directions for the actions that leave the boards screen. Actions that carry an
 * argument wrap it in a private data class whose arguments Bundle stores the Profile or Wall under
 * a fixed key. Actions without arguments use ActionOnlyNavDirections.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

/**
 * The private constructor leaves the companion factories as the only way to get directions.
 */
class BoardsFragmentDirections private constructor() {
  private data class BoardsUserAction(
    val profile: Profile
  ) : NavDirections {
    override val actionId: Int get() = R.id.boards_user_action

    override val arguments: Bundle get() {
      val result = Bundle()
      // Picks putParcelable or putSerializable by checking the Profile class at runtime, so the
      // same code works whichever interface Profile implements.
      if (Parcelable::class.java.isAssignableFrom(Profile::class.java)) {
        result.putParcelable("profile", this.profile as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Profile::class.java)) {
        result.putSerializable("profile", this.profile as Serializable)
      } else {
        // If Profile implements neither interface, the Bundle cannot hold it, so reading the
        // arguments throws.
        throw UnsupportedOperationException(Profile::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class WorkoutTemplatesAction(
    val wall: Wall
  ) : NavDirections {
    override val actionId: Int get() = R.id.workout_templates_action

    override val arguments: Bundle get() {
      val result = Bundle()
      // This is the same runtime check as for Profile, applied to Wall under the key wall.
      if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putParcelable("wall", this.wall as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
        result.putSerializable("wall", this.wall as Serializable)
      } else {
        throw UnsupportedOperationException(Wall::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun boardsUserAction(profile: Profile): NavDirections = BoardsUserAction(profile)

    fun wallClimbsAction(): NavDirections = ActionOnlyNavDirections(R.id.wall_climbs_action)

    fun exhibitsAction(): NavDirections = ActionOnlyNavDirections(R.id.exhibits_action)

    fun workoutTemplatesAction(wall: Wall): NavDirections = WorkoutTemplatesAction(wall)
  }
}
