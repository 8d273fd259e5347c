/*
 * One climb entry of a workout, as built by workoutFromJSONData.
 */
package com.galvira.auroraboard.model

class WorkoutClimb (
    val uuid: String,
    val difficulty: Int,
    val section: String,
)
