/*
 * Moves the two required navigation values, a Wall and a WorkoutTemplate, between a typed object
 * and either a Bundle or a SavedStateHandle. toBundle and toSavedStateHandle write the values
 * under the keys "wall" and "template", and fromBundle and fromSavedStateHandle read the same keys
 * back. Each method chooses Parcelable storage before Serializable by checking the declared class
 * at runtime. Both readers need both keys present and non-null. A type implementing neither
 * interface makes each of the four methods throw UnsupportedOperationException.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate
import java.io.Serializable

data class WorkoutMasterFragmentArgs(
    val wall: Wall,
    val template: WorkoutTemplate
) : NavArgs {
    /**
     * The check uses the declared class Wall, not the runtime class of the value. A Wall that
     * implements both Parcelable and Serializable is stored with putParcelable, because that
     * branch is tested first.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
            result.putParcelable("wall", this.wall as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
            result.putSerializable("wall", this.wall as Serializable)
        } else {
            // Wall is handled before template, so this throw returns no partly filled Bundle.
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
     * Uses the same keys and the same Parcelable-first order as toBundle, so fromSavedStateHandle
     * can read the result back.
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

    /**
     * Covers Bundle.get, which is deprecated on newer Android versions but still reads both
     * Parcelable and Serializable values.
     */
    @Suppress("DEPRECATION")
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WorkoutMasterFragmentArgs {
            // Without this class loader, unmarshalling a Parcelable app class such as Wall from
            // the Bundle may fail to find the class.
            bundle.classLoader = WorkoutMasterFragmentArgs::class.java.classLoader
            val __wall : Wall?
            if (bundle.containsKey("wall")) {
                if (Parcelable::class.java.isAssignableFrom(Wall::class.java) ||
                        Serializable::class.java.isAssignableFrom(Wall::class.java)) {
                    // A value of another type stored under "wall" fails here with
                    // ClassCastException instead of IllegalArgumentException.
                    __wall = bundle.get("wall") as Wall?
                } else {
                    throw UnsupportedOperationException(Wall::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key with a null value is told apart from a missing key. For example, a
                // Bundle mapping "wall" to null throws here, while a Bundle with no "wall" key
                // throws below.
                if (__wall == null) {
                    throw IllegalArgumentException("Argument \"wall\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"wall\" is missing and does not have an android:defaultValue")
            }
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
            // Both locals are non-null here because each null and missing case above has already
            // thrown.
            return WorkoutMasterFragmentArgs(__wall, __template)
        }

        /**
         * Follows the same contains-then-null checks as fromBundle, but with no class loader step,
         * because SavedStateHandle holds the objects directly.
         */
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                WorkoutMasterFragmentArgs {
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
            return WorkoutMasterFragmentArgs(__wall, __template)
        }
    }
}
