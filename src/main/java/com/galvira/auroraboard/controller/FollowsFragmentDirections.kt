/*
 * Builds the navigation request for opening a profile from the follows list: followsUserAction
 * wraps a Profile in a NavDirections for follows_user_action. Its arguments Bundle is rebuilt on
 * each read and stores the profile under "profile": as Parcelable when Profile implements it,
 * otherwise as Serializable.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile
import java.io.Serializable

class FollowsFragmentDirections private constructor() {
    private data class FollowsUserAction(val profile: Profile) : NavDirections {
        override val actionId: Int get() = R.id.follows_user_action

        override val arguments: Bundle get() {
            val result = Bundle()
            if (Parcelable::class.java.isAssignableFrom(Profile::class.java)) {
                result.putParcelable("profile", profile as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Profile::class.java)) {
                result.putSerializable("profile", profile as Serializable)
            } else {
                // With neither interface, reading arguments throws rather than navigating without
                // the profile.
                throw UnsupportedOperationException("${Profile::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    companion object {
        fun followsUserAction(profile: Profile): NavDirections = FollowsUserAction(profile)
    }
}
