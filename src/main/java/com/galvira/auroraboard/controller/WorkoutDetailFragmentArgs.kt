/*
 * Carries two required navigation arguments, wall and template, under the keys "wall" and
 * "template". Each can be converted to and from a Bundle and a SavedStateHandle. Writing checks
 * the declared class and stores the value as Parcelable first, then Serializable. Reading checks
 * in order that the key exists, that the class is supported, and that the value is non-null. A
 * missing or null value throws IllegalArgumentException; a class that is neither Parcelable nor
 * Serializable throws UnsupportedOperationException.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate
import java.io.Serializable

data class WorkoutDetailFragmentArgs(
  val wall: Wall,
  val template: WorkoutTemplate
) : NavArgs {
  /**
   * The branch is chosen by the class check on the line before each cast. The suppression only
   * silences the compiler's warning about the cast that does not match the type.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a type that implements both interfaces is stored with
    // putParcelable.
    if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
      result.putParcelable("wall", this.wall as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
      result.putSerializable("wall", this.wall as Serializable)
    } else {
      // The check is on the class, not the instance, so this branch is taken for every value of
      // Wall or for none of them.
      throw UnsupportedOperationException(Wall::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    if (Parcelable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
      result.putParcelable("template", this.template as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
      result.putSerializable("template", this.template as Serializable)
    } else {
      throw UnsupportedOperationException(WorkoutTemplate::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  /**
   * Uses the same keys and the same Parcelable-then-Serializable order as toBundle, but fills a
   * new SavedStateHandle through set.
   */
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
    if (Parcelable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
      result.set("template", this.template as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
      result.set("template", this.template as Serializable)
    } else {
      throw UnsupportedOperationException(WorkoutTemplate::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): WorkoutDetailFragmentArgs {
      // The class loader is set before reading so the bundle can unmarshal this app's Wall and
      // WorkoutTemplate classes.
      bundle.setClassLoader(WorkoutDetailFragmentArgs::class.java.getClassLoader())
      val __wall : Wall?
      if (bundle.containsKey("wall")) {
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
            Serializable::class.java.isAssignableFrom(Wall::class.java)) {
          // The cast to a nullable type lets a stored null through to the explicit check below. A
          // stored value of another class fails here with ClassCastException.
          __wall = bundle.get("wall") as Wall?
        } else {
          throw UnsupportedOperationException(Wall::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // An absent key and a key holding null both throw IllegalArgumentException, with different
        // messages.
        if (__wall == null) {
          throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
      }
      // Reads template the same way as wall: key present, class supported, value non-null.
      val __template : WorkoutTemplate?
      if (bundle.containsKey("template")) {
        if (Parcelable::class.java.isAssignableFrom(WorkoutTemplate::class.java) ||
            Serializable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
          __template = bundle.get("template") as WorkoutTemplate?
        } else {
          throw UnsupportedOperationException(WorkoutTemplate::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__template == null) {
          throw IllegalArgumentException("Argument \"template\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"template\" is missing and does not have an android:defaultValue")
      }
      return WorkoutDetailFragmentArgs(__wall, __template)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): WorkoutDetailFragmentArgs {
      // Unlike fromBundle, there is no class-loader step here; values come back through the
      // handle's typed get.
      val __wall : Wall?
      if (savedStateHandle.contains("wall")) {
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
            Serializable::class.java.isAssignableFrom(Wall::class.java)) {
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
      val __template : WorkoutTemplate?
      if (savedStateHandle.contains("template")) {
        if (Parcelable::class.java.isAssignableFrom(WorkoutTemplate::class.java) ||
            Serializable::class.java.isAssignableFrom(WorkoutTemplate::class.java)) {
          __template = savedStateHandle.get<WorkoutTemplate?>("template")
        } else {
          throw UnsupportedOperationException(WorkoutTemplate::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__template == null) {
          throw IllegalArgumentException("Argument \"template\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"template\" is missing and does not have an android:defaultValue")
      }
      // Both locals passed the null checks above, so they are smart-cast to non-null for the
      // constructor.
      return WorkoutDetailFragmentArgs(__wall, __template)
    }
  }
}
