/*
 * Packages the arguments for the webpage and leaderboard-scores navigation actions as
 * NavDirections. The companion factories return them typed only as the interface. Each read of
 * arguments builds a fresh Bundle whose keys must match the names that the destinations read.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle

import androidx.navigation.NavDirections

import com.galvira.auroraboard.R

/**
 * The private constructor leaves the companion factories as the only entry points.
 */
class LeaderboardsFragmentDirections private constructor() {
  private data class WebpageAction(val url: String, val title: String) : NavDirections {
      override val actionId: Int = R.id.webpage_action
      override val arguments: Bundle
          get() {
              return Bundle().apply {
                  // Keys "url" and "title" must match the webpage destination's argument names, or
                  // the values arrive missing.
                  putString("url", url)
                  putString("title", title)
              }
          }
   }

  private data class LeaderboardScoresAction(
      val leaderboardID: Int,
      val leaderboardName: String
  ) : NavDirections {
      override val actionId: Int = R.id.leaderboard_scores_action
      override val arguments: Bundle
          get() {
              return Bundle().apply {
                  // The id is stored with putInt, so the destination must read it as an Int under
                  // this exact key.
                  putInt("leaderboardID", leaderboardID)
                  putString("leaderboardName", leaderboardName)
              }
          }
   }

    companion object {
        fun webpageAction(url: String, title: String): NavDirections = WebpageAction(url, title)
        fun leaderboardScoresAction(
            leaderboardID: Int,
            leaderboardName: String
        ): NavDirections = LeaderboardScoresAction(leaderboardID, leaderboardName)
    }
}
