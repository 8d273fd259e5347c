/*
 * Pairs a climb summary with the date it was exhibited.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.ClimbSummary
import java.util.Date

internal class ExhibitItem(
    val climbSummary: ClimbSummary,
    val exhibitedAt: Date
)
