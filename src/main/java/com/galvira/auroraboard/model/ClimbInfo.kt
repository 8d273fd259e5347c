/*
 * Groups the quality bars, difficulty bars and ascents parsed for one climb.
 */
package com.galvira.auroraboard.model

class ClimbInfo(val qualityBars: List<ClimbInfoBar>,
                val difficultyBars: List<ClimbInfoBar>,
                val ascents: List<ClimbInfoAscent>) {

}
