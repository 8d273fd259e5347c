/*
 * Fills one feed row for a logged set of attempts on a climb. It uses the same layout as the
 * ascent row, but shows an attempt count in place of a grade and stars. bind stores the bid so
 * that a tap reports its climb to the climb listener.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.FeedBid

class FeedBidViewHolder(
    itemView: View,
    onProfileClickedListener: FeedOnProfileClickedListener?,
    val onClimbClickedListener: FeedOnClimbClickedListener?
) : NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    override var what: Int? = R.drawable.ic_what_checkmark
    private var bid: FeedBid? = null
    private val extraInfo: TextView = itemView.findViewById(R.id.extra_info)
    private val comment: TextView = itemView.findViewById(R.id.comment)

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(bid: FeedBid) {
        // Attempt icons replace the checkmark given at construction; mirrored bids get the mirror
        // variant.
        what = if (bid.isMirror) {
            R.drawable.ic_what_attempt_mirror
        } else {
            R.drawable.ic_what_attempt
        }
        super.bind(bid.user, bid.createdAt)
        this.bid = bid
        val username = bid.user.username ?: ""
        val name = bid.climb.name
        val usernameAndVerbAndType = "$username attempted ${bid.climb.type}\n"
        val summary = SpannableStringBuilder(usernameAndVerbAndType + name)
        summary.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        summary.setSpan(StyleSpan(Typeface.BOLD), usernameAndVerbAndType.length, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.text = summary
        // Only a count of exactly 1 takes the singular. So 0 reads "0 attempts", and 3 at angle 40
        // gives " 3 attempts @ 40°".
        val bidOrBids = if (bid.bidCount == 1) {
            "attempt"
        } else {
            "attempts"
        }
        val extraText = " ${bid.bidCount} $bidOrBids @ ${bid.angle}°"
        extraInfo.text = extraText
        // A comment of only whitespace hides the view and clears its text, so a recycled row shows
        // no old comment.
        when (bid.comment.trim().isEmpty()) {
            true -> {
                comment.visibility = View.GONE
                comment.text = ""
            }
            else -> {
                comment.visibility = View.VISIBLE
                comment.text = bid.comment.trim()
            }
        }
    }

    override fun onClick(view: View) {
        bid?.let {
            onClimbClickedListener?.onClimbClicked(it.climb)
        }
    }
}
