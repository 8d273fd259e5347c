/*
 * Gives the workout_action navigation id as NavDirections carrying no argument bundle.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class WorkoutTemplatesFragmentDirections private constructor() {
  companion object {
    fun workoutAction(): NavDirections = ActionOnlyNavDirections(R.id.workout_action)
  }
}
