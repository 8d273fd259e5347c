package com.galvira.auroraboard.model

import java.util.Date

/**
 * Input for centralServerSaveBid: a climb tried bidCount times without sending it.
 */
class BidDetails(
    val uuid: String,
    val userID: Int,
    val climbUUID: String,
    val angle: Int,
    val isMirror: Boolean,
    val bidCount: Int,
    val comment: String,
    val climbedAt: Date
)
