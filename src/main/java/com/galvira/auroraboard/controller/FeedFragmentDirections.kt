/*
 * Builds argument-free navigation directions for the feed screen's three actions, each wrapping
 * only its action id.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class FeedFragmentDirections private constructor() {
  companion object {
    fun feedUserAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_user_action)

    fun feedClimbAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_climb_action)

    fun feedCircuitAction(): NavDirections = ActionOnlyNavDirections(R.id.feed_circuit_action)
  }
}
