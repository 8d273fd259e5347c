/*
 * Serializable starting values for an ascent, holding a full Climb, with attempt, quality and
 * difficulty nullable, unlike AscentDetails.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.Date

class AscentSeeds(
    val uuid: String,
    val climb: Climb,
    val angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    val attemptId: Int?,
    val quality: Int?,
    val difficulty: Int?,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: Date
) : Serializable
