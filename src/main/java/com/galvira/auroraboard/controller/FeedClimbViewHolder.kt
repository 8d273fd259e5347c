/*
 * Fills one feed row announcing a climb that a user set. The base holder gets the setter and the
 * time, and the description bolds the setter's name and the climb's name. A tap passes the bound
 * climb itself to the climb listener.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult

class FeedClimbViewHolder(
    itemView: View,
    onProfileClickedListener: FeedOnProfileClickedListener?,
    val onClimbClickedListener: FeedOnClimbClickedListener?
) : NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    override val what: Int? = R.drawable.ic_what_climb
    private var climb: ExploreClimbResult? = null

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(climb: ExploreClimbResult) {
        super.bind(climb.user, climb.createdAt)
        this.climb = climb
        // The setter may be absent. The username then falls back to an empty string, and the
        // climb's user is passed to the base bind unchanged.
        val username = climb.user?.username ?: ""
        val name = climb.name
        val usernameAndVerbAndType = "$username set ${climb.type}\n"
        val summary = SpannableStringBuilder(usernameAndVerbAndType + name)
        summary.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        summary.setSpan(StyleSpan(Typeface.BOLD), usernameAndVerbAndType.length, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.text = summary
    }

    override fun onClick(view: View) {
        climb?.let {
            onClimbClickedListener?.onClimbClicked(it)
        }
    }
}
