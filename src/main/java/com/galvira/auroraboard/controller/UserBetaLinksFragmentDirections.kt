/*
 * Builds the navigation action from the beta-links screen to a climb screen, passing the climb's
 * uuid as a string argument.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class UserBetaLinksFragmentDirections private constructor() {
    private data class UserBetaLinksClimbAction(
        val uuid: String
    ) : NavDirections {
        override val actionId: Int = R.id.user_beta_links_climb_action

        /**
         * A new Bundle is built on each read of arguments.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("uuid", this.uuid)
                return result
            }
    }

    companion object {
        fun userBetaLinksClimbAction(uuid: String): NavDirections =
            UserBetaLinksClimbAction(uuid)
    }
}
