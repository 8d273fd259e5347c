/*
 * One feed event for a bid on a climb, carrying the angle, mirror flag, count, comment, climb and
 * user.
 */
package com.galvira.auroraboard.model

class FeedBid (
    val uuid: String,
    val angle: Int,
    val isMirror: Boolean,
    val bidCount: Int,
    var comment: String,
    override val createdAt: String?,
    val climb: ExploreClimbResult,
    val user: Profile
): FeedEvent
