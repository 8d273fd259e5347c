/*
 * Holds the one navigation argument for the wall climbs detail screen, a view model cache key, and
 * moves it to and from a Bundle under the key "viewModelCacheKey".
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavArgs

data class WallClimbsDetailFragmentArgs(
        val viewModelCacheKey: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("viewModelCacheKey", this.viewModelCacheKey)
        return result
    }

    companion object {
        /**
         * Rebuilds the arguments from a Bundle, throwing IllegalArgumentException when the key is
         * absent or stored as null, so the returned key is never null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): WallClimbsDetailFragmentArgs {
            bundle.setClassLoader(WallClimbsDetailFragmentArgs::class.java.classLoader)
            val __viewModelCacheKey : String?
            if (bundle.containsKey("viewModelCacheKey")) {
                __viewModelCacheKey = bundle.getString("viewModelCacheKey")
                if (__viewModelCacheKey == null) {
                    throw IllegalArgumentException("Argument \"viewModelCacheKey\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"viewModelCacheKey\" is missing and does not have an android:defaultValue")
            }
            return WallClimbsDetailFragmentArgs(__viewModelCacheKey)
        }
    }
}
