/*
 * Item keyed "custom" and titled Custom, whose fragment is a new WallsFragment with its toolbar
 * turned off.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

internal class WallsItem: Item {

    override val key = "custom"

    /**
     * Returns a new fragment on every call, so the caller owns each instance.
     */
    override fun getFragment(): Fragment {
        val result = WallsFragment()
        result.showToolbar = false
        return result
    }

    override val titleResourceID = R.string.Custom

}
