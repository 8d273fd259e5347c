/*
 * Converts the logbook master screen's three navigation arguments (user ID, username and verified
 * flag) to and from a Bundle under matching keys, so a round trip through toBundle and fromBundle
 * returns an equal instance.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavArgs

data class LogbookMasterFragmentArgs(
    val userID: Int,
    val username: String,
    val isVerified: Boolean
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("userID", this.userID)
        result.putString("username", this.username)
        result.putBoolean("isVerified", this.isVerified)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LogbookMasterFragmentArgs {
            bundle.setClassLoader(LogbookMasterFragmentArgs::class.java.classLoader)
            val __userID : Int
            // Each key is checked before reading, since getInt and getBoolean return 0 or false
            // for absent keys and would hide a missing argument.
            if (bundle.containsKey("userID")) {
                __userID = bundle.getInt("userID")
            } else {
                throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
            }
            val __username : String?
            if (bundle.containsKey("username")) {
                __username = bundle.getString("username")
                // getString yields null both for a stored null and for a non-string value under
                // the key, and username is non-null, so either case is rejected.
                if (__username == null) {
                    throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
            }
            val __isVerified : Boolean
            if (bundle.containsKey("isVerified")) {
                __isVerified = bundle.getBoolean("isVerified")
            } else {
                throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
            }
            return LogbookMasterFragmentArgs(__userID, __username, __isVerified)
        }
    }
}
