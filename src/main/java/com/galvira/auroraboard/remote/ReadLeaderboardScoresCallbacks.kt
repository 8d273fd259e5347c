/*
 * Reports a leaderboard-scores read: the list of LeaderboardScore on success, otherwise one
 * failure hook.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.LeaderboardScore

interface ReadLeaderboardScoresCallbacks {
    fun onReadLeaderboardScoresSuccess(leaderboardScores: List<LeaderboardScore>)
    fun onReadLeaderboardScoresFailure()
}
