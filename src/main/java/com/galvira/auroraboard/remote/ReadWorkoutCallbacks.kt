/*
 * Reports a workout read: a Workout on success, otherwise failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Workout

interface ReadWorkoutCallbacks {
    fun onReadWorkoutSuccess(workout: Workout)
    fun onReadWorkoutFailure()
}
