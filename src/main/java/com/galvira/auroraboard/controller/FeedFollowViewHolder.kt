/*
 * Fills one feed row for a follow of the current user, wording the line by the follow's state. A
 * tap passes the whole follow, not a climb, to the follow listener.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.FeedFollow

class FeedFollowViewHolder(
    itemView: View,
    onProfileClickedListener: FeedOnProfileClickedListener?,
    val onFollowClickedListener: FeedOnFollowClickedListener?
) : NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    override val what: Int? = R.drawable.ic_what_follow
    private var follow: FeedFollow? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(follow: FeedFollow) {
        super.bind(follow.follower, follow.createdAt)
        this.follow = follow
        val username = follow.follower.username ?: ""
        // Only "pending" and "accepted" get their own wording; any other state falls back to the
        // "followed" line marked "[unknown]".
        val firstLine = when (follow.state) {
            "pending" -> "$username requested to follow you"
            "accepted" -> "$username followed you"
            else -> "$username followed you [unknown]"
        }
        val summary = SpannableStringBuilder("$firstLine\n")
        // Only the follower's name is bold; there is no second line to style.
        summary.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.text = summary
    }

    override fun onClick(view: View) {
        follow?.let {
            onFollowClickedListener?.onFollowClicked(it)
        }
    }
}
