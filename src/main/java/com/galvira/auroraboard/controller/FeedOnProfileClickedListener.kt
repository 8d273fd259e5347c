/*
 * Receives the profile of a user tapped in a feed row.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Profile

interface FeedOnProfileClickedListener {
    fun onProfileClicked(profile: Profile)
}
