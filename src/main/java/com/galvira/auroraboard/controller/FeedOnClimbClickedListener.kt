/*
 * Receives the climb behind a tapped feed row, such as an ascent or a like.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ExploreClimbResult

interface FeedOnClimbClickedListener {
    fun onClimbClicked(climb: ExploreClimbResult)
}
