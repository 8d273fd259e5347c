/*
 * Offers navigation directions for the wall climbs action with no arguments, whereas WallsFragment
 * navigates by that action id with its own bundle.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class WallsFragmentDirections private constructor() {
  companion object {
    fun wallClimbsAction(): NavDirections = ActionOnlyNavDirections(R.id.wall_climbs_action)
  }
}
