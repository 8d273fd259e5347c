package com.galvira.auroraboard.model

/**
 * A follow of the session user by follower; state is "pending" or "accepted".
 */
class FeedFollow(
    val follower: Profile,
    val state: String,
    override val createdAt: String?
) : FeedEvent
