/*
 * Carries the logbook detail screen's single navigation argument, a user ID, to and from a Bundle
 * under the "userID" key, so toBundle and fromBundle round-trip to an equal instance.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavArgs

data class LogbookDetailFragmentArgs(
    val userID: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("userID", this.userID)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LogbookDetailFragmentArgs {
            bundle.setClassLoader(LogbookDetailFragmentArgs::class.java.classLoader)
            val __userID : Int
            // Presence is checked first because getInt returns 0 for an absent key, which would
            // hide a missing argument.
            if (bundle.containsKey("userID")) {
                __userID = bundle.getInt("userID")
            } else {
                throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
            }
            return LogbookDetailFragmentArgs(__userID)
        }
    }
}
