/*
 * Builds the explore screen's three navigation actions, each holding only an action id and no
 * arguments; the fragment itself navigates by id with argument bundles.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class ExploreFragmentDirections private constructor() {
  companion object {
    fun exploreUserAction(): NavDirections = ActionOnlyNavDirections(R.id.explore_user_action)

    fun exploreClimbAction(): NavDirections = ActionOnlyNavDirections(R.id.explore_climb_action)

    fun exploreCircuitAction(): NavDirections = ActionOnlyNavDirections(R.id.explore_circuit_action)
  }
}
