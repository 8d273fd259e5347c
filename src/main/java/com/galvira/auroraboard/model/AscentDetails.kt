/*
 * Holds ascent values with climbedAt as a Date, which createAscentFromAscentDetails copies into an
 * Ascent under a new uuid.
 */
package com.galvira.auroraboard.model

import java.util.Date

class AscentDetails(
    val uuid: String,
    val climbUUID: String,
    val angle: Int,
    val isMirror: Boolean,
    val userID: Int,
    val attemptID: Int,
    val quality: Int,
    val difficulty: Int,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: Date
)
