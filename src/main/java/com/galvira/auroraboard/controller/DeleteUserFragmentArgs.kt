/*
 * Holds the two navigation arguments for the delete-user screen and converts them to and from a
 * Bundle or a SavedStateHandle. It uses the keys "userID" and "username", the same keys
 * DeleteUserFragment reads. toBundle pairs with fromBundle, and toSavedStateHandle pairs with
 * fromSavedStateHandle, so a round trip gives back equal arguments. Both readers throw
 * IllegalArgumentException instead of falling back to a default when a key is absent or the
 * username is null.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

public data class DeleteUserFragmentArgs(
  public val userID: Int,
  public val username: String,
) : NavArgs {
  @Suppress("CanBeVal", "DEPRECATION")
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("userID", this.userID)
    result.putString("username", this.username)
    return result
  }

  @Suppress("CanBeVal")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("userID", this.userID)
    result.set("username", this.username)
    return result
  }

  public companion object {
    @JvmStatic
    @Suppress("DEPRECATION")
    @JvmName("fromBundle")
    public fun fromBundle(bundle: Bundle): DeleteUserFragmentArgs {
      // Sets the app's class loader before any value is read, so the bundle's contents unparcel
      // with the app's classes.
      bundle.setClassLoader(DeleteUserFragmentArgs::class.java.classLoader)
      val __userID : Int
      // The key check is needed because getInt returns 0 for an absent key, which could not be
      // told apart from a real userID of 0.
      if (bundle.containsKey("userID")) {
        __userID = bundle.getInt("userID")
      } else {
        throw IllegalArgumentException("Required argument \"userID\" is missing and does not have an android:defaultValue")
      }
      val __username : String?
      if (bundle.containsKey("username")) {
        __username = bundle.getString("username")
        // A key that is present but holds null is rejected, because username is a non-null String.
        if (__username == null) {
          throw IllegalArgumentException("Argument \"username\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"username\" is missing and does not have an android:defaultValue")
      }
      // For example, a bundle with userID=7 and username="x" yields DeleteUserFragmentArgs(7,
      // "x").
      return DeleteUserFragmentArgs(__userID, __username)
    }

    @JvmStatic
    @JvmName("fromSavedStateHandle")
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): DeleteUserFragmentArgs {
      val __userID : Int?
      if (savedStateHandle.contains("userID")) {
        // SavedStateHandle stores boxed values, so unlike the Bundle path the userID read here can
        // be null and is checked.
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
      return DeleteUserFragmentArgs(__userID, __username)
    }
  }
}
