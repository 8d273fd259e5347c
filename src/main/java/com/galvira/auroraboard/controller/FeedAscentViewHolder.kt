/*
 * Fills one feed row for a logged ascent: bind writes the icon, user and time through the base
 * holder, then a two-line summary, the grade name, three quality stars, the attempt and angle, and
 * an optional comment. The bound ascent is kept so that a tap on the row reports its climb to the
 * climb listener. Grade and attempt names are looked up in locally stored data through AllServices
 * on every bind.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.FeedAscent
import com.galvira.auroraboard.service.AllServices

/**
 * The grade's route or boulder name, as the locally stored climb is one or the other; "?" for an
 * unknown grade.
 */
private val FeedAscent.difficultyName: String
    get() {
        val grade = AllServices.readDifficultyGrade(difficulty) ?: return "?"
        return if (AllServices.readClimb(climb.uuid)?.isRoute() == true) grade.routeName else grade.boulderName
    }

class FeedAscentViewHolder(
    itemView: View,
    onProfileClickedListener: FeedOnProfileClickedListener?,
    val onClimbClickedListener: FeedOnClimbClickedListener?
) : NotificationViewHolder(itemView, onProfileClickedListener), View.OnClickListener {

    /**
     * Resource id of the row icon; bind switches it to the mirror variant for mirrored ascents
     * before calling the base bind.
     */
    override var what: Int? = R.drawable.ic_what_checkmark
    private var ascent: FeedAscent? = null
    /**
     * Resolved once, on the first bind, and then reused for every later bind of this holder.
     */
    private val starColor: Int by lazy {
        ContextCompat.getColor(itemView.context, R.color.yellowStar)
    }
    private val difficulty: TextView = itemView.findViewById(R.id.difficulty)
    private val firstStar: ImageView = itemView.findViewById(R.id.first_star)
    private val secondStar: ImageView = itemView.findViewById(R.id.second_star)
    private val thirdStar: ImageView = itemView.findViewById(R.id.third_star)
    private val extraInfo: TextView = itemView.findViewById(R.id.extra_info)
    private val comment: TextView = itemView.findViewById(R.id.comment)

    init {
        itemView.setOnClickListener(this)
    }

    fun bind(ascent: FeedAscent) {
        what = if (ascent.isMirror) {
            R.drawable.ic_what_checkmark_mirror
        } else {
            R.drawable.ic_what_checkmark
        }
        super.bind(ascent.user, ascent.createdAt)
        this.ascent = ascent
        val username = ascent.user.username ?: ""
        val name = ascent.climb.name
        val usernameAndVerbAndType = "$username sent ${ascent.climb.type}\n"
        val summary = SpannableStringBuilder(usernameAndVerbAndType + name)
        // Bold covers the username and, from just after the newline, the climb name. For "ana" and
        // a boulder, the prefix "ana sent boulder\n" is 17 characters, so the spans are 0..3 and
        // 17..end.
        summary.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        summary.setSpan(StyleSpan(Typeface.BOLD), usernameAndVerbAndType.length, summary.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.text = summary
        difficulty.text = "${ascent.difficultyName} "
        // Stars fill from left to right by quality: 2 gives filled, filled, empty; 0 or less
        // leaves all three empty; 3 or more fills all three.
        firstStar.setImageResource(if (ascent.quality < 1) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
        secondStar.setImageResource(if (ascent.quality < 2) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
        thirdStar.setImageResource(if (ascent.quality < 3) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
        firstStar.setColorFilter(starColor)
        secondStar.setColorFilter(starColor)
        thirdStar.setColorFilter(starColor)
        val extraText = buildString {
            // An ascent carries its attempt (Flash, 2 tries, ...) rather than a count; an unknown
            // attempt drops that part but still shows the angle: " Flash @ 40°" or " @ 40°".
            AllServices.readAttempt(ascent.attemptID)?.let { append(" ${it.name}") }
            append(" @ ${ascent.angle}°")
        }
        extraInfo.text = extraText
        // A comment of only whitespace counts as none, so the view is hidden and cleared; a
        // recycled row then never shows an earlier ascent's comment.
        when (ascent.comment.trim().isEmpty()) {
            true -> {
                comment.visibility = View.GONE
                comment.text = ""
            }
            else -> {
                comment.visibility = View.VISIBLE
                comment.text = ascent.comment.trim()
            }
        }
    }

    override fun onClick(view: View) {
        // ascent stays null until the first bind, so a tap before that does nothing.
        ascent?.let {
            onClimbClickedListener?.onClimbClicked(it.climb)
        }
    }
}
