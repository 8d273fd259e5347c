/*
 * Summary of one climb, whose type is derived from its frame count.
 */
package com.galvira.auroraboard.model

class ClimbSummary(
    val uuid: String,
    val layoutId: Int,
    val setterId: Int,
    val setterUsername: String,
    val name: String,
    val description: String,
    val framesCount: Int,
    val framesPace: Int,
    val isDraft: Boolean,
    val isListed: Boolean,
    val createdAt: String,
) {
    /**
     * Route only when framesCount exceeds one, so 1 or 0 frames yield Boulder.
     */
    val type: ClimbType
        get() = if (framesCount > 1) ClimbType.Route else ClimbType.Boulder

    val isRoute: Boolean
        get() = type == ClimbType.Route
}
