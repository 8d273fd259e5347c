/*
 * Builds the navigation action from the leaderboard scores screen to a webpage screen, passing a
 * URL and a title in the action's argument Bundle.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class LeaderboardScoresFragmentDirections private constructor() {

    companion object {

        /**
         * Returns the private WebpageAction, so callers see only NavDirections.
         */
        fun webpageAction(url: String, title: String): NavDirections =

            WebpageAction(url, title)
    }

    private data class WebpageAction(

        val url: String,

        val title: String

    ) : NavDirections {

        override val actionId = R.id.webpage_action

        /**
         * The getter builds a fresh Bundle on every access, keyed "url" and "title".
         */
        override val arguments: Bundle
            get() {

                val result = Bundle()

                result.putString("url", this.url)

                result.putString("title", this.title)

                return result
            }
    }
}
