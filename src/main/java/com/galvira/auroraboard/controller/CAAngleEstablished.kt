package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary

/**
 * Class representing an established angle item for a climb.
 */
internal data class CAAngleEstablished(
    val climbSummary: ClimbSummary,
    val climbStat: ClimbStat,
    val angle: Int
) : CAItem
