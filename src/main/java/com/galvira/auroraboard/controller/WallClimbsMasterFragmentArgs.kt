/*
 * Carries the view model cache key for the wall climbs master screen as navigation arguments,
 * written and read under the Bundle key "viewModelCacheKey".
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavArgs

data class WallClimbsMasterFragmentArgs(
        val viewModelCacheKey: String
) : NavArgs {
    /**
     * Builds a fresh Bundle on each call.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("viewModelCacheKey", this.viewModelCacheKey)
        return result
    }

    companion object {
        /**
         * Reads the key back from a Bundle; a missing entry and an explicit null both raise
         * IllegalArgumentException instead of yielding a default.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): WallClimbsMasterFragmentArgs {
            bundle.setClassLoader(WallClimbsMasterFragmentArgs::class.java.classLoader)
            val __viewModelCacheKey : String?
            if (bundle.containsKey("viewModelCacheKey")) {
                __viewModelCacheKey = bundle.getString("viewModelCacheKey")
                if (__viewModelCacheKey == null) {
                    throw IllegalArgumentException("Argument \"viewModelCacheKey\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"viewModelCacheKey\" is missing and does not have an android:defaultValue")
            }
            return WallClimbsMasterFragmentArgs(__viewModelCacheKey)
        }
    }
}
