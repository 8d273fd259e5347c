/*
 * Moves the arguments of the follows screen into and out of a Bundle. toBundle writes four keys.
 * fromBundle requires every key and rejects a null type or username. The type is stored as a
 * Parcelable or a Serializable, depending on which interface FollowsType implements.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class FollowsFragmentArgs(
  val type: FollowsType,
  val userID: Int,
  val username: String,
  val isVerified: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first. An enum class is Serializable, so it would take the second
    // branch.
    if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java)) {
      result.putParcelable("type", this.type as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
      result.putSerializable("type", this.type as Serializable)
    } else {
      throw UnsupportedOperationException(FollowsType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    result.putInt("userID", this.userID)
    result.putString("username", this.username)
    result.putBoolean("isVerified", this.isVerified)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FollowsFragmentArgs {
      // Sets the class loader so that Parcelable or Serializable values of app classes can be read
      // back.
      bundle.classLoader = FollowsFragmentArgs::class.java.classLoader
      val __type : FollowsType?
      if (bundle.containsKey("type")) {
        if (Parcelable::class.java.isAssignableFrom(FollowsType::class.java) ||
            Serializable::class.java.isAssignableFrom(FollowsType::class.java)) {
          // A stored value of another type makes this cast throw ClassCastException.
          __type = bundle.get("type") as FollowsType?
        } else {
          throw UnsupportedOperationException(FollowsType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__type == null) {
          throw IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
      }
      val __userID : Int
      // The key check is needed because getInt returns 0 for a missing key, which would pass
      // silently.
      if (bundle.containsKey("userID")) {
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
                if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      val __isVerified : Boolean
      // The key check is needed because getBoolean returns false for a missing key.
      if (bundle.containsKey("isVerified")) {
        __isVerified = bundle.getBoolean("isVerified")
      } else {
        throw IllegalArgumentException("Required argument \"isVerified\" is missing and does not have an android:defaultValue")
      }
      return FollowsFragmentArgs(__type, __userID, __username, __isVerified)
    }
  }
}
