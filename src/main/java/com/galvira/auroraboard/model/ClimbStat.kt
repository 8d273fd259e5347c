/*
 * Per-angle statistics for one climb, with rounded and date-only views computed on each read.
 */
package com.galvira.auroraboard.model

class ClimbStat(
    val climbUUID: String,
    val angle: Int,
    val displayDifficulty: Double,
    val benchmarkDifficulty: Double?,
    val ascensionistCount: Int,
    val difficultyAverage: Double,
    val qualityAverage: Double,
    val faUsername: String,
    val faAt: String
) {
    /**
     * Math.round rounds halves up, so 5.5 becomes 6.
     */
    val roundedDisplayDifficulty: Int
        get() = Math.round(displayDifficulty).toInt()

    val roundedQuality: Int
        get() = Math.round(qualityAverage).toInt()

    /**
     * Text before the first space of faAt, or the whole string if it has no space.
     */
    val faOn: String
        get() = faAt.split(" ")[0]
}
