/*
 * Carries the one required navigation argument, a Wall stored under the key "wall", and converts
 * it to and from a Bundle or a SavedStateHandle. The writers check at runtime whether Wall
 * implements Parcelable, then Serializable, and store it as that type. The readers accept either
 * type. Reading throws IllegalArgumentException when the key is absent or holds null. All four
 * methods throw UnsupportedOperationException if Wall implements neither interface.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import java.io.Serializable

data class ExhibitsDetailFragmentArgs(
        val wall: Wall
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a Wall that implements both interfaces is always stored
        // as Parcelable.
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

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        // Uses the same Parcelable-before-Serializable order as toBundle, so both containers hold
        // the value as the same type.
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
        fun fromBundle(bundle: Bundle): ExhibitsDetailFragmentArgs {
            // Sets the class loader so the bundle can resolve the Wall class when it unmarshals
            // the stored value.
            bundle.classLoader = ExhibitsDetailFragmentArgs::class.java.classLoader
            val __wall : Wall?
            if (bundle.containsKey("wall")) {
                if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
                        Serializable::class.java.isAssignableFrom(Wall::class.java)) {
                    // The untyped get is cast to a nullable Wall, so a stored null reaches the
                    // check below, while a non-null value of another type fails the cast.
                    __wall = bundle.get("wall") as Wall?
                } else {
                    throw UnsupportedOperationException(Wall::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // Rejects a key that is present but null, so the constructor only ever receives a
                // non-null Wall.
                if (__wall == null) {
                    throw IllegalArgumentException("Argument \"wall\" is marked as non-null " +
                            "but was passed a null value.")
                }
            } else {
                // The argument has no default value, so a missing key fails here instead of
                // producing args.
                throw IllegalArgumentException("Required argument \"wall\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return ExhibitsDetailFragmentArgs(__wall)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ExhibitsDetailFragmentArgs {
            val __wall : Wall?
            if (savedStateHandle.contains("wall")) {
                if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
                        Serializable::class.java.isAssignableFrom(Wall::class.java)) {
                    __wall = savedStateHandle.get<Wall?>("wall")
                } else {
                    throw UnsupportedOperationException(Wall::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // This mirrors fromBundle: a key that is present but null is rejected before the
                // constructor runs.
                if (__wall == null) {
                    throw IllegalArgumentException("Argument \"wall\" is marked as " +
                            "non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"wall\" is missing and does " +
                        "not have an android:defaultValue")
            }
            return ExhibitsDetailFragmentArgs(__wall)
        }
    }
}
