/*
 * One user's logged ascent of a climb as parsed from JSON; only the avatar image may be null.
 */
package com.galvira.auroraboard.model

class ClimbInfoAscent(val userId: Int,
                      val username: String,
                      val userAvatarImage: String?,
                      val angle: Int,
                      val isMirror: Boolean,
                      val attemptId: Int,
                      val quality: Int,
                      val difficulty: Int,
                      val isBenchmark: Boolean,
                      val comment: String,
                      val climbedAt: String) {

    /**
     * Returns everything before the first space, so "day time" yields "day"; with no space the
     * whole string comes back.
     */
    fun getClimbedOn() : String {
        return climbedAt.split(" ")[0]
    }

}
