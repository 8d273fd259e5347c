/*
 * Builds the navigation action for deleting a user from settings. The action carries the user ID
 * and name in its arguments bundle under the keys userID and username. The private constructor
 * leaves the companion factory as the only way to get one.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class SettingsFragmentDirections private constructor() {
    private data class DeleteUserAction(val userID: Int, val username: String) :
        NavDirections {
        override val actionId: Int = R.id.delete_user_action

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("userID", this.userID)
                result.putString("username", this.username)
                return result
            }
    }

    companion object {
        fun deleteUserAction(userID: Int, username: String): NavDirections =
            DeleteUserAction(userID, username)
    }
}
