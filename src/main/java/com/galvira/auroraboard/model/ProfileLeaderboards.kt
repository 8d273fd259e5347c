/*
 * A serializable profile list item that carries leaderboard scores.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileLeaderboards(val scores: List<LeaderboardScore>): ProfileItem, Serializable
