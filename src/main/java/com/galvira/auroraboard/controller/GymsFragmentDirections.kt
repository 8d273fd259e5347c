/*
 * Offers the navigation request for gyms_user_action, which carries no arguments; the private
 * constructor leaves the companion function as the only entry.
 */
package com.galvira.auroraboard.controller

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class GymsFragmentDirections private constructor() {
    companion object {
        fun gymsUserAction(): NavDirections = ActionOnlyNavDirections(R.id.gyms_user_action)
    }
}
