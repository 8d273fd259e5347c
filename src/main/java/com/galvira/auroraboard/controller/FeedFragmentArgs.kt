/*
 * Carries the feed screen's single navigation argument, a nullable NotificationsLoader, to and
 * from a Bundle or a SavedStateHandle under the key "loader". Each direction checks at run time
 * whether NotificationsLoader is Parcelable or Serializable and stores it in that form. When it is
 * neither, it throws UnsupportedOperationException. Reading requires the key to be present; a
 * stored null is accepted and yields a null loader.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.os.Parcelable

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

import java.io.Serializable

@Suppress("unused")
data class FeedFragmentArgs(
    val loader: NotificationsLoader?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tried first, so a type that is both is stored as a Parcelable; a null
        // loader is put as null.
        if (Parcelable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
            result.putParcelable("loader", loader as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
            result.putSerializable("loader", loader as Serializable?)
        } else {
            throw UnsupportedOperationException(
                NotificationsLoader::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum."
            )
        }
        return result
    }

    /**
     * Mirrors toBundle with the same type checks, writing into a new handle instead of a bundle.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
            result.set("loader", loader as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
            result.set("loader", loader as Serializable?)
        } else {
            throw UnsupportedOperationException(
                NotificationsLoader::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum."
            )
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FeedFragmentArgs {
            // Sets this class's loader on the bundle so that app classes inside it can be rebuilt
            // when the value is read.
            bundle.setClassLoader(FeedFragmentArgs::class.java.classLoader)
            val __loader : NotificationsLoader?
            if (bundle.containsKey("loader")) {
                if (Parcelable::class.java.isAssignableFrom(NotificationsLoader::class.java) ||
                    Serializable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
                    // The value is cast back with no further type check, so a value of another
                    // type under "loader" fails here with a cast exception.
                    __loader = bundle.get("loader") as NotificationsLoader?
                } else {
                    throw UnsupportedOperationException(
                        NotificationsLoader::class.java.name +
                                " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                throw IllegalArgumentException("Required argument \"loader\" is missing and does " +
                        "not have an android:defaultValue")
            }
            return FeedFragmentArgs(__loader)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): FeedFragmentArgs {
            val __loader : NotificationsLoader?
            if (savedStateHandle.contains("loader")) {
                if (Parcelable::class.java.isAssignableFrom(NotificationsLoader::class.java) ||
                    Serializable::class.java.isAssignableFrom(NotificationsLoader::class.java)) {
                    __loader = savedStateHandle.get<Any?>("loader") as NotificationsLoader?
                } else {
                    throw UnsupportedOperationException(
                        NotificationsLoader::class.java.name +
                                " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                throw IllegalArgumentException("Required argument \"loader\" is missing and does " +
                        "not have an android:defaultValue")
            }
            return FeedFragmentArgs(__loader)
        }
    }
}
