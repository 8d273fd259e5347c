/*
 * Reports a leaderboards read: a list of Leaderboard, or one failure hook.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Leaderboard

interface ReadLeaderboardsCallbacks {
    fun onReadLeaderboardsSuccess(leaderboards: List<Leaderboard>)
    fun onReadLeaderboardsFailure()
}
