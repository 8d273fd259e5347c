/*
 * Builds the navigation action from the logbook master screen to its detail screen, pairing the
 * logbook_detail_action ID with a bundle holding the user ID.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

/**
 * Instances cannot be created here, so callers go through the companion factory.
 */
class LogbookMasterFragmentDirections private constructor() {
    private data class LogbookDetailAction(
        val userID: Int
    ) : NavDirections {
        override val actionId: Int = R.id.logbook_detail_action

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("userID", this.userID)
                return result
            }
    }

    companion object {
        fun logbookDetailAction(userID: Int): NavDirections = LogbookDetailAction(userID)
    }
}
