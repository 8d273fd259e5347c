/*
 * Parses leaderboards and per-user leaderboard scores from server JSON. Both list parsers run each
 * array element through the matching single-object parser and silently drop any element that
 * returns null. A score needs eight keys, and only avatar_image is optional.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

class Leaderboard(val id: Int, val name: String)

fun leaderboardFromJSONData(data: JSONObject): Leaderboard? {
    /**
     * Both keys must exist, because getInt and getString throw when a key is missing.
     */
    if (!data.has("id") || !data.has("name")) {
        return null
    }

    val id = data.getInt("id")
    val name = data.getString("name")

    return Leaderboard(id, name)
}

fun leaderboardsFromJSONData(data: JSONArray): List<Leaderboard> {
    val leaderboards = mutableListOf<Leaderboard>()

    for (index in 0 until data.length()) {
        val one = data.getJSONObject(index)
        // An incomplete leaderboard is skipped, so the result can be shorter than the array.
        val leaderboard = leaderboardFromJSONData(one) ?: continue
        leaderboards.add(leaderboard)
    }

    return leaderboards
}

fun leaderboardScoreFromJSONData(data: JSONObject): LeaderboardScore? {
    // The presence check covers every field read with a getter below, so a score missing any of
    // them returns null instead of throwing.
    if (
        !data.has("leaderboard_id") ||
        !data.has("leaderboard_name") ||
        !data.has("user_id") ||
        !data.has("username") ||
        !data.has("is_verified") ||
        !data.has("total_score") ||
        !data.has("ascent_count") ||
        !data.has("rank")
    ) {
        return null
    }

    val leaderboardID = data.getInt("leaderboard_id")
    val leaderboardName = data.getString("leaderboard_name")
    val userID = data.getInt("user_id")
    val username = data.getString("username")
    val isVerified = data.getBoolean("is_verified")
    // optString gives an empty string when avatar_image is absent, so the score is still built.
    val avatarImage = data.optString("avatar_image")
    val totalScore = data.getInt("total_score")
    val ascentCount = data.getInt("ascent_count")
    val rank = data.getInt("rank")

    return LeaderboardScore(
        leaderboardID,
        leaderboardName,
        userID,
        username,
        isVerified,
        avatarImage,
        totalScore,
        ascentCount,
        rank
    )
}

fun leaderboardScoresFromJSONData(data: JSONArray): List<LeaderboardScore> {
    val scores = mutableListOf<LeaderboardScore>()

    for (index in 0 until data.length()) {
        val one = data.getJSONObject(index)
        // Incomplete scores are dropped rather than failing the whole list.
        val score = leaderboardScoreFromJSONData(one) ?: continue
        scores.add(score)
    }

    return scores
}
