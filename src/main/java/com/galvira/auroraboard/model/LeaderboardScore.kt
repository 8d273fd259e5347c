/*
 * Holds one user's standing on a leaderboard. It is Serializable and can write itself back to
 * JSON.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import org.json.JSONObject

class LeaderboardScore(
    val leaderboardID: Int,
    val leaderboardName: String,
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val avatarImage: String,
    val totalScore: Int,
    val ascentCount: Int,
    val rank: Int): Serializable {

    /**
     * Writes the same keys that leaderboardScoreFromJSONData reads, so the output parses back to
     * the same field values.
     */
    fun toJSONObject(): JSONObject {
        val data = JSONObject()
        data.put("leaderboard_id", this.leaderboardID)
        data.put("leaderboard_name", this.leaderboardName)
        data.put("user_id", this.userID)
        data.put("username", this.username)
        data.put("is_verified", this.isVerified)
        data.put("avatar_image", this.avatarImage)
        data.put("total_score", this.totalScore)
        data.put("ascent_count", this.ascentCount)
        data.put("rank", this.rank)
        return data
    }
}
