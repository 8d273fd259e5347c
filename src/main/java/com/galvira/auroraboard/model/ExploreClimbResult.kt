/*
 * A climb result used in both explore listings and the feed.
 */
package com.galvira.auroraboard.model

class ExploreClimbResult(
    val uuid: String,
    val name: String,
    override val createdAt: String?,
    val user: Profile?,
) : ExploreResult, FeedEvent
