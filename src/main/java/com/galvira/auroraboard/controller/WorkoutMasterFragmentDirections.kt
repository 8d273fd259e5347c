/*
 * Builds the NavDirections for R.id.workout_detail_action, carrying a Wall and a WorkoutTemplate.
 * Callers go through workoutDetailAction, which returns the private WorkoutDetailAction. Its
 * arguments getter packs the values under "wall" and "template", the keys that
 * WorkoutMasterFragmentArgs.fromBundle reads.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate
import java.io.Serializable

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class WorkoutMasterFragmentDirections private constructor() {
    private data class WorkoutDetailAction(
        val wall: Wall,
        val template: WorkoutTemplate
    ) : NavDirections {
        override val actionId: Int = R.id.workout_detail_action

        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle
            get() {
                val result = Bundle()
                if (Parcelable::class.java.isAssignableFrom(Wall::class.java)) {
                    result.putParcelable("wall", this.wall as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(Wall::class.java)) {
                    result.putSerializable("wall", this.wall as Serializable)
                } else {
                    // This throws when arguments is read, not when the action is created.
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
    }

    companion object {
        fun workoutDetailAction(wall: Wall, template: WorkoutTemplate): NavDirections =
            WorkoutDetailAction(wall, template)
    }
}
