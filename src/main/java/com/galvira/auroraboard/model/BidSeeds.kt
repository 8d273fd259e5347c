package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

/**
 * Starting values of the bid form, passed between screens; climb must be serializable too.
 */
class BidSeeds(
    val uuid: String,
    val climb: Climb,
    val angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    val bidCount: Int,
    val comment: String,
    val climbedAt: Date
) : Serializable
