/*
 * Reports a workout-templates read: a list of WorkoutTemplate on success, otherwise one failure
 * hook.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.WorkoutTemplate

interface ReadWorkoutTemplatesCallbacks {
    fun onReadWorkoutTemplatesSuccess(workoutTemplates: List<WorkoutTemplate>)
    fun onReadWorkoutTemplatesFailure()
}
