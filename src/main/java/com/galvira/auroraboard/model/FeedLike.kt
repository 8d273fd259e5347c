/*
 * A feed event that pairs a user profile with a climb, optionally timestamped.
 */
package com.galvira.auroraboard.model

class FeedLike(
    val uuid: String,
    override val createdAt: String?,
    val climb: ExploreClimbResult,
    val user: Profile
) : FeedEvent
