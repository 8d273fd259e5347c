/*
 * Builds NavDirections for the explore, leaderboards and settings actions, each carrying only an
 * action id. The private constructor leaves the companion functions as the only entry.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class MoreFragmentDirections private constructor() {
    companion object {
        fun exploreAction(): NavDirections = ActionOnlyNavDirections(R.id.explore_action)

        fun leaderboardsAction(): NavDirections = ActionOnlyNavDirections(R.id.leaderboards_action)

        fun settingsAction(): NavDirections = ActionOnlyNavDirections(R.id.settings_action)
    }
}
