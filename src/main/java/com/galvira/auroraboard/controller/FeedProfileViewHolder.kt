/*
 * Shows a feed entry for a newly joined profile. bind passes the profile and its creation time to
 * the base holder's bind, keeps the profile, and sets the row text with the username in bold.
 * Tapping the row sends the kept profile to the listener.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View

import androidx.annotation.DrawableRes

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile

class FeedProfileViewHolder(itemView: View, onProfileClickedListener: FeedOnProfileClickedListener?): NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    private var profile: Profile? = null

    @DrawableRes override val what: Int? = R.drawable.ic_what_user

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(profile: Profile) {
        bind(profile, profile.createdAt)
        // onClick reports this stored profile, so a tap before any bind does nothing because
        // profile is still null.
        this.profile = profile
        val username = profile.username
        val description: SpannableStringBuilder = SpannableStringBuilder("${username} joined")
        // The bold span runs from 0 to username.length, so for "ana" only the first three
        // characters of "ana joined" are bold.
        description.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.description.setText(description)
    }

    override fun onClick(view: View) {
        profile?.let {
            onProfileClickedListener?.onProfileClicked(it)
        }
    }
}
