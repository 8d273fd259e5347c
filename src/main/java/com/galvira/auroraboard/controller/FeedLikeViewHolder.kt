/*
 * Fills one feed row for a user liking a climb. The base holder gets the user and the time, and
 * the description bolds the username and the climb's name on two lines. The stored like lets a tap
 * report its climb to the climb listener; taps before the first bind do nothing.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.FeedLike

class FeedLikeViewHolder(
    itemView: View,
    onProfileClickedListener: FeedOnProfileClickedListener?,
    val onClimbClickedListener: FeedOnClimbClickedListener?
) : NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    override val what: Int? = R.drawable.ic_what_like
    private var like: FeedLike? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(like: FeedLike) {
        super.bind(like.user, like.createdAt)
        this.like = like
        val username = like.user.username ?: ""
        val name = like.climb.name
        val usernameAndVerbAndType = "$username liked ${like.climb.type}\n"
        val summary = SpannableStringBuilder(usernameAndVerbAndType + name)
        // With username "ana" and type "route", the prefix "ana liked route\n" has 16 characters,
        // so the second bold span starts at 16.
        summary.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        summary.setSpan(StyleSpan(Typeface.BOLD), usernameAndVerbAndType.length, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.text = summary
    }

    override fun onClick(view: View) {
        like?.let {
            onClimbClickedListener?.onClimbClicked(it.climb)
        }
    }
}
