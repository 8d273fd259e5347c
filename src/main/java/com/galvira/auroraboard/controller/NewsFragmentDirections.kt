/*
 * Companion factories build argument-less NavDirections for the news climb and circuit actions,
 * and the private constructor prevents instances.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class NewsFragmentDirections private constructor() {
    companion object {
        fun newsClimbAction(): NavDirections =
            ActionOnlyNavDirections(R.id.news_climb_action)

        fun newsCircuitAction(): NavDirections =
            ActionOnlyNavDirections(R.id.news_circuit_action)
    }
}
