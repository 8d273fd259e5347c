/*
 * Receives the follow behind a tapped follow row in the feed.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.FeedFollow

interface FeedOnFollowClickedListener {
    fun onFollowClicked(follow: FeedFollow)
}
