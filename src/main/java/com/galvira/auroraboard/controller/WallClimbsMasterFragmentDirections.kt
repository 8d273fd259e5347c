/*
 * Supplies the navigation action from the master screen to the detail screen, packing the cache
 * key into a Bundle under the same name WallClimbsDetailFragmentArgs.fromBundle reads.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

class WallClimbsMasterFragmentDirections private constructor() {
    private data class WallClimbsDetailAction(
            val viewModelCacheKey: String
    ) : NavDirections {
        override val actionId: Int = R.id.wall_climbs_detail_action

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("viewModelCacheKey", this.viewModelCacheKey)
                return result
            }
    }

    companion object {
        /**
         * Returns the action as NavDirections so callers never see the private data class.
         */
        fun wallClimbsDetailAction(viewModelCacheKey: String): NavDirections = WallClimbsDetailAction(viewModelCacheKey)
    }
}
