/*
 * Converts the single required wall argument between ExhibitsFragmentArgs and the two containers
 * navigation uses, a Bundle and a SavedStateHandle, always under the key "wall". The writers check
 * at runtime which interface Wall implements, trying Parcelable before Serializable, and throw
 * when it implements neither. The readers apply the same interface check, then require that the
 * key is present and that its value is non-null, so fromBundle accepts what toBundle produced and
 * fromSavedStateHandle accepts what toSavedStateHandle produced.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

/**
 * ExhibitsFragmentArgs
 *
 * Simple navigation arguments for the [ExhibitsFragment].
 *
 * Arguments are serialized and deserialized into [Bundle] objects.
 */
data class ExhibitsFragmentArgs(

  val wall: Wall

) : NavArgs {

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {

    val exhibitsResult = Bundle()

    // Parcelable is checked first, so a Wall implementing both interfaces is stored with
    // putParcelable.
    if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
      exhibitsResult.putParcelable("wall", this.wall as Parcelable)
    }
    else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
      exhibitsResult.putSerializable("wall", this.wall as Serializable)
    }
    else {
      throw UnsupportedOperationException(Wall::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
    }

    return exhibitsResult
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {

    val exhibitsResult = SavedStateHandle()

    // Uses the same interface order as toBundle, so both containers hold the wall in the same
    // form.
    if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
      exhibitsResult.set("wall", this.wall as Parcelable)
    }
    else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
      exhibitsResult.set("wall", this.wall as Serializable)
    }
    else {
      throw UnsupportedOperationException(Wall::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
    }

    return exhibitsResult
  }

  companion object {

    @JvmStatic
    fun fromBundle(bundle: Bundle): ExhibitsFragmentArgs {

      // Setting the class loader before any read lets the bundle unmarshal a parcelled Wall using
      // this app's classes.
      bundle.classLoader = ExhibitsFragmentArgs::class.java.classLoader

      // A missing key is rejected here, separately from a key that is present with a null value,
      // which the elvis below catches.
      if (!bundle.containsKey("wall")) {
        throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
      }

      val wallResult = when {
        // Both storage forms are read back with one cast, since the stored object is a Wall either
        // way; a null value falls through to the elvis and throws.
        Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
          Serializable::class.java.isAssignableFrom(Wall::class.java) -> bundle["wall"] as Wall?
        else -> throw UnsupportedOperationException("${Wall::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
      }
        ?: throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")

      return ExhibitsFragmentArgs(wallResult)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ExhibitsFragmentArgs {

      // Unlike fromBundle, no class loader is set; presence and nullness are checked in the same
      // order.
      if (!savedStateHandle.contains("wall")) {
        throw IllegalArgumentException("Required argument " + "\"wall\" is missing and does not have an android:defaultValue")
      }

      val wallResult = when {
        Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
          Serializable::class.java.isAssignableFrom(Wall::class.java) -> savedStateHandle.get<Wall>("wall")
        else -> throw UnsupportedOperationException(Wall::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
      }
        ?: throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value")

      return ExhibitsFragmentArgs(wallResult)
    }
  }
}
