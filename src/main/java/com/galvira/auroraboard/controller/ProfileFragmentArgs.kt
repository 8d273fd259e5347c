/*
 * Carries a single required Profile navigation argument and converts it to and from a Bundle under
 * the key "profile". toBundle stores the profile as Parcelable when Profile implements that
 * interface and otherwise as Serializable; fromBundle reads it back. Both directions throw
 * UnsupportedOperationException when Profile implements neither, and fromBundle also throws
 * IllegalArgumentException for a missing or null value.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.galvira.auroraboard.model.Profile
import java.io.Serializable

data class ProfileFragmentArgs(val profile: Profile) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a Profile that implements both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Profile::class.java)) {
            result.putParcelable("profile", this.profile as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Profile::class.java)) {
            result.putSerializable("profile", this.profile as Serializable)
        } else {
            throw UnsupportedOperationException(Profile::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ProfileFragmentArgs {
            // Sets the class loader so the bundle can rebuild the Profile class when it is read.
            bundle.classLoader = ProfileFragmentArgs::class.java.classLoader
            val __profile : Profile?
            if (bundle.containsKey("profile")) {
                if (Parcelable::class.java.isAssignableFrom(Profile::class.java) ||
                        Serializable::class.java.isAssignableFrom(Profile::class.java)) {
                    // bundle.get returns whichever form was stored, so the cast works for both the
                    // Parcelable and the Serializable path.
                    __profile = bundle.get("profile") as Profile?
                    if (__profile == null) {
                        throw IllegalArgumentException("Argument \"profile\" is marked as " +
                                "non-null but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(Profile::class.java.name + " must " +
                            "implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"profile\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return ProfileFragmentArgs(__profile)
        }
    }
}
