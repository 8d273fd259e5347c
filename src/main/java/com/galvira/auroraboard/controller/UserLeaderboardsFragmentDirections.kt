/*
 * Builds navigation directions to the webpage destination. webpageAction wraps a URL and a title
 * in a private data class whose actionId is R.id.webpage_action. Its arguments bundle carries the
 * two values under "url" and "title".
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class UserLeaderboardsFragmentDirections private constructor() {
    private data class WebpageAction(val url: String, val title: String): NavDirections {
        override val actionId: Int get() = R.id.webpage_action
        /**
         * Builds a new Bundle on every read, so callers never share one instance.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("url", url)
            result.putString("title", title)
            return result
        }
    }

    companion object {
        fun webpageAction(url: String, title: String): NavDirections =
            WebpageAction(url, title)
    }
}
