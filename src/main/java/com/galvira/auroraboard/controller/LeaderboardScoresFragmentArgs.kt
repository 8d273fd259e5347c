/*
 * Holds the two required navigation arguments for the leaderboard scores screen, a numeric
 * leaderboard ID and a display name, and converts them to and from a Bundle or a SavedStateHandle.
 * Each writer stores both values under the same string keys that the matching reader looks up. A
 * write followed by the matching read gives back an equal instance. Both readers throw
 * IllegalArgumentException when either key is absent or the name is null, so the keys must stay
 * identical on both sides.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class LeaderboardScoresFragmentArgs(

    val leaderboardID: Int,

    val leaderboardName: String

) : NavArgs {

    /**
     * Writes the ID as an Int and the name as a String, under the exact keys that fromBundle
     * expects.
     */
    fun toBundle(): Bundle {

        val result = Bundle()

        result.putInt("leaderboardID", this.leaderboardID)

        result.putString("leaderboardName", this.leaderboardName)

        return result
    }

    /**
     * Holds the same two keys as toBundle, so fromSavedStateHandle can read back what this writes.
     */
    fun toSavedStateHandle(): SavedStateHandle {

        val result = SavedStateHandle()

        result["leaderboardID"] = this.leaderboardID

        result["leaderboardName"] = this.leaderboardName

        return result
    }

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): LeaderboardScoresFragmentArgs {

            // The bundle's class loader is set to this app's loader before any reads, so values
            // unparcelled from the bundle resolve against the app's classes.
            bundle.classLoader = LeaderboardScoresFragmentArgs::class.java.classLoader

            val __leaderboardID: Int

            // The containsKey check comes first because Bundle.getInt returns 0 for an absent key.
            // Without it, a missing ID could not be told apart from an ID of 0.
            if (bundle.containsKey("leaderboardID")) {

                __leaderboardID = bundle.getInt("leaderboardID")

            } else {

                throw IllegalArgumentException("Required argument \"leaderboardID\" is missing and does not have an android:defaultValue")
            }

            val __leaderboardName: String?

            if (bundle.containsKey("leaderboardName")) {

                __leaderboardName = bundle.getString("leaderboardName")

            } else {

                throw IllegalArgumentException("Required argument \"leaderboardName\" is missing and does not have an android:defaultValue")
            }

            // A key that is present but holds null passes the containsKey check. The null is
            // therefore rejected here, since leaderboardName is non-null.
            if (__leaderboardName == null) {

                throw IllegalArgumentException("Argument \"leaderboardName\" is marked as non-null but was passed a null value.")
            }

            return LeaderboardScoresFragmentArgs(
                leaderboardID = __leaderboardID,
                leaderboardName = __leaderboardName
            )
        }

        /**
         * Mirrors fromBundle. A SavedStateHandle stores boxed values, so a present key can still
         * hold null for either argument.
         */
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): LeaderboardScoresFragmentArgs {

            val __leaderboardID: Int

            if (savedStateHandle.contains("leaderboardID")) {

                // The elvis throw is needed because Int cannot hold null. A present key with a
                // null value fails here instead of at assignment.
                __leaderboardID = savedStateHandle["leaderboardID"]
                    ?: throw IllegalArgumentException("Argument \"leaderboardID\" of type integer does not support null values")

            } else {

                throw IllegalArgumentException("Required argument \"leaderboardID\" is missing and does not have an android:defaultValue")
            }

            val __leaderboardName: String?

            if (savedStateHandle.contains("leaderboardName")) {

                __leaderboardName = savedStateHandle["leaderboardName"]

            } else {

                throw IllegalArgumentException("Required argument \"leaderboardName\" is missing and does not have an android:defaultValue")
            }

            if (__leaderboardName == null) {

                throw IllegalArgumentException("Argument \"leaderboardName\" is marked as non-null but was passed a null value")
            }

            return LeaderboardScoresFragmentArgs(
                leaderboardID = __leaderboardID,
                leaderboardName = __leaderboardName
            )
        }
    }
}
