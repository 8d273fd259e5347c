/*
 * Holds the single required Wall argument and converts it to and from a Bundle or a
 * SavedStateHandle under the key "wall". When writing, the Parcelable form is chosen over the
 * Serializable one, based on Wall's class rather than on the instance. When reading, a missing key
 * or a null value raises IllegalArgumentException.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

data class WorkoutTemplatesFragmentArgs(
  val wall: Wall,
) : NavArgs {
  /**
   * The casts below only run after the class check on the same branch has passed.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Checked first, so a Wall implementing both interfaces is stored as a Parcelable.
    if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
      result.putParcelable("wall", this.wall as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
      result.putSerializable("wall", this.wall as Serializable)
    } else {
      // Depends only on Wall's class, so this either throws for every instance or for none.
      throw UnsupportedOperationException(Wall::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
      result.set("wall", this.wall as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
      result.set("wall", this.wall as Serializable)
    } else {
      throw UnsupportedOperationException(Wall::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): WorkoutTemplatesFragmentArgs {
      // Lets the bundle unmarshal the app's own classes such as Wall.
      bundle.setClassLoader(WorkoutTemplatesFragmentArgs::class.java.classLoader)
      val __wall : Wall?
      if (bundle.containsKey("wall")) {
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
            Serializable::class.java.isAssignableFrom(Wall::class.java)) {
          // The nullable cast lets a stored null through to the check below, while a value of
          // another type throws ClassCastException.
          __wall = bundle.get("wall") as Wall?
        } else {
          throw UnsupportedOperationException(Wall::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // The key was present but mapped to null.
        if (__wall == null) {
          throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")
        }
      } else {
        // There is no default value, so an absent key is an error.
        throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
      }
      return WorkoutTemplatesFragmentArgs(__wall)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): WorkoutTemplatesFragmentArgs {
      val __wall : Wall?
      if (savedStateHandle.contains("wall")) {
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
            Serializable::class.java.isAssignableFrom(Wall::class.java)) {
          // The generic get is an unchecked cast, so a value of the wrong type surfaces later,
          // wherever the Wall is first used.
          __wall = savedStateHandle.get<Wall?>("wall")
        } else {
          throw UnsupportedOperationException(Wall::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__wall == null) {
          throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
      }
      return WorkoutTemplatesFragmentArgs(__wall)
    }
  }
}
