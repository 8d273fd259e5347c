/*
 * Holds the four navigation arguments for a user's beta-links screen and converts them to and from
 * a Bundle and a SavedStateHandle under the same four string keys. Both rebuilding methods require
 * every key to be present, including instagramUsername, whose value may be null. A missing key, or
 * a null in a non-null argument, throws IllegalArgumentException. Output from toBundle fed to
 * fromBundle yields an equal instance, and the same holds for the SavedStateHandle pair.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class UserBetaLinksFragmentArgs(
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val instagramUsername: String?,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("userID", this.userID)
        result.putString("username", this.username)
        result.putBoolean("isVerified", this.isVerified)
        // putString accepts null, so a null instagramUsername is still stored under its key and
        // fromBundle's containsKey check passes.
        result.putString("instagramUsername", this.instagramUsername)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("userID", this.userID)
        result.set("username", this.username)
        result.set("isVerified", this.isVerified)
        // A null is stored under the key, so contains reports it and fromSavedStateHandle accepts
        // it.
        result.set("instagramUsername", this.instagramUsername)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UserBetaLinksFragmentArgs {
            bundle.classLoader = UserBetaLinksFragmentArgs::class.java.classLoader
            val __userID : Int
            // getInt returns 0 for an absent key, so presence is checked first to tell a missing
            // argument from a real 0.
            if (bundle.containsKey("userID")) {
                __userID = bundle.getInt("userID")
            } else {
                throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
            }
            val __username : String?
            if (bundle.containsKey("username")) {
                __username = bundle.getString("username")
                // The key can be present with a null value, which the non-null username field
                // cannot take.
                if (__username == null) {
                    throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
            }
            val __isVerified : Boolean
            if (bundle.containsKey("isVerified")) {
                // getBoolean returns false for an absent key, so this check keeps a missing flag
                // from reading as false.
                __isVerified = bundle.getBoolean("isVerified")
            } else {
                throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
            }
            val __instagramUsername : String?
            if (bundle.containsKey("instagramUsername")) {
                // Only the key is required here; a null value is kept, matching the nullable
                // field.
                __instagramUsername = bundle.getString("instagramUsername")
            } else {
                throw IllegalArgumentException("Required argument \"instagramUsername\" is missing and does not have an android:defaultValue")
            }
            return UserBetaLinksFragmentArgs(__userID, __username, __isVerified,
                    __instagramUsername)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): UserBetaLinksFragmentArgs {
            // Typed nullable because reading from a SavedStateHandle yields a nullable value; a
            // stored null is rejected below since Int cannot hold it.
            val __userID : Int?
            if (savedStateHandle.contains("userID")) {
                __userID = savedStateHandle["userID"]
                if (__userID == null) {
                    throw IllegalArgumentException("Argument \"userID\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
            }
            val __username : String?
            if (savedStateHandle.contains("username")) {
                __username = savedStateHandle["username"]
                if (__username == null) {
                    throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
            }
            val __isVerified : Boolean?
            if (savedStateHandle.contains("isVerified")) {
                __isVerified = savedStateHandle["isVerified"]
                if (__isVerified == null) {
                    throw IllegalArgumentException("Argument \"isVerified\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
            }
            val __instagramUsername : String?
            if (savedStateHandle.contains("instagramUsername")) {
                // No null check here, unlike the other three arguments.
                __instagramUsername = savedStateHandle["instagramUsername"]
            } else {
                throw IllegalArgumentException("Required argument \"instagramUsername\" is missing and does not have an android:defaultValue")
            }
            // After the checks above, __userID, __username and __isVerified are smart-cast to
            // non-null for the constructor.
            return UserBetaLinksFragmentArgs(__userID, __username, __isVerified,
                    __instagramUsername)
        }
    }
}
