/*
 * Binds one Ascent onto an inflated row layout. On the first bind it looks up the child views and
 * caches them in nullable fields. Each bind then rebuilds the gutter icons and fills in the climb
 * name, grade, stars, angle and attempt text, the comment and the circuit chips, using AllServices
 * lookups. Because every bind resets the gutter and sets each view's content or visibility, a
 * recycled row can be bound to another ascent without leftovers. The liked and blocked icons and
 * the circuit chips are shown only when the signed-in session user logged the ascent.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvira.auroraboard.R
import com.galvira.auroraboard.controller.populateCircuitChips
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.service.AllServices

class AscentItemView : ConstraintLayout {

    /**
     * These stay null until the first bindAscent call resolves them from the layout, so every use
     * goes through a safe call.
     */
    private var gutter: ViewGroup? = null
    private var checkmark: ImageView? = null
    private var liked: ImageView? = null
    private var blocked: ImageView? = null
    private var instagram: ImageView? = null
    private var name: TextView? = null
    private var difficulty: TextView? = null
    private var benchmark: ImageView? = null
    private var firstStar: ImageView? = null
    private var secondStar: ImageView? = null
    private var thirdStar: ImageView? = null
    private var extraInfo: TextView? = null
    private var comment: TextView? = null
    private var labelList: ViewGroup? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bindAscent(ascent: Ascent, starColor: Int) {
        // The elvis keeps the first lookup, so later binds of a recycled row skip findViewById; a
        // view absent from the layout stays null and its step is skipped.
        gutter = gutter ?: findViewById(R.id.gutter)
        checkmark = checkmark ?: findViewById(R.id.checkmark)
        liked = liked ?: findViewById(R.id.liked)
        blocked = blocked ?: findViewById(R.id.blocked)
        instagram = instagram ?: findViewById(R.id.instagram)
        name = name ?: findViewById(R.id.name)
        difficulty = difficulty ?: findViewById(R.id.difficulty)
        benchmark = benchmark ?: findViewById(R.id.benchmark)
        firstStar = firstStar ?: findViewById(R.id.first_star)
        secondStar = secondStar ?: findViewById(R.id.second_star)
        thirdStar = thirdStar ?: findViewById(R.id.third_star)
        extraInfo = extraInfo ?: findViewById(R.id.extra_info)
        comment = comment ?: findViewById(R.id.comment)
        labelList = labelList ?: findViewById(R.id.circuit_list)

        // The gutter is cleared on each bind so icons from a previously bound ascent don't linger;
        // the checkmark is re-added first, followed by liked, blocked and instagram when they
        // apply.
        gutter?.removeAllViews()
        gutter?.addView(checkmark)
        checkmark?.setImageResource(
            if (ascent.isMirror) R.drawable.ic_checkmark_mirror
            else R.drawable.ic_checkmark
        )

        // This is null when there is no session or the user lookup fails, and the ascent then
        // counts as not the current user's.
        val sessionUser = AllServices.readSession()?.let { AllServices.readUser(it.userId) }
        val ascentIsByCurrentUser = sessionUser != null && sessionUser.id == ascent.userId
        if (ascentIsByCurrentUser) {
            // The tag checks are keyed by the climb UUID, not the ascent, so they reflect tags on
            // the climb itself.
            if (AllServices.readEntityHasTagWithName(ascent.climbUUID, "~flag")) {
                gutter?.addView(liked)
            }
            if (AllServices.readEntityHasTagWithName(ascent.climbUUID, "~block")) {
                gutter?.addView(blocked)
            }
        }
        if (AllServices.readBetaLinks(ascent.climbUUID).isNotEmpty()) {
            gutter?.addView(instagram)
        }
        val climb = AllServices.readClimb(ascent.climbUUID)
        if (climb == null) {
            name?.text = "?"
        } else {
            name?.text = climb.name
        }
        // A route climb uses routeName, and anything else, including an unknown climb, uses
        // boulderName; an unknown grade shows "?".
        val difficultyGrade = AllServices.readDifficultyGrade(ascent.difficulty)
        var difficultyString = "?"
        if (difficultyGrade != null) {
            difficultyString = if (climb != null && climb.isRoute()) {
                difficultyGrade.routeName
            } else {
                difficultyGrade.boulderName
            }
        }
        difficulty?.text = "$difficultyString "
        benchmark?.visibility =
            if (AllServices.displayBenchmarks(context) && ascent.isBenchmark) View.VISIBLE else View.GONE
        // Each star fills once quality reaches its position: quality 2 fills the first and second
        // stars and leaves the third empty, while 0 or less leaves all three empty.
        firstStar?.setImageResource(when (ascent.quality < 1) {
            true -> R.drawable.ic_star_empty
            false -> R.drawable.ic_star_filled
        })
        secondStar?.setImageResource(when (ascent.quality < 2) {
            true -> R.drawable.ic_star_empty
            false -> R.drawable.ic_star_filled
        })
        thirdStar?.setImageResource(when (ascent.quality < 3) {
            true -> R.drawable.ic_star_empty
            false -> R.drawable.ic_star_filled
        })
        firstStar?.setColorFilter(starColor)
        secondStar?.setColorFilter(starColor)
        thirdStar?.setColorFilter(starColor)
        // At angle 40, an attempt with id 1 gives " @ 40° Flash⚡", any other attempt appends its
        // name, and an unknown attempt id leaves only the angle part.
        var extraInfoString = " @ ${ascent.angle}°"
        val attempt = AllServices.readAttempt(ascent.attemptId)
        if (attempt != null) {
            if (attempt.id == 1) {
                extraInfoString += " Flash⚡"
            } else {
                extraInfoString += " ${attempt.name}"
            }
        }
        extraInfo?.text = extraInfoString
        val a_comment: String = ascent.comment
        // An empty comment hides the view entirely instead of leaving a blank line.
        if (a_comment.length < 1) {
            comment?.visibility = View.GONE
        } else {
            comment?.text = a_comment
            comment?.visibility = View.VISIBLE
        }
        // Only the current user's ascents get circuit details, and others get an empty list. If
        // the label container was never found, the method returns here without populating any
        // chips.
        populateCircuitChips(
            labelList ?: return,
            if (ascentIsByCurrentUser) AllServices.readCircuitDetails(ascent.climbUUID)
            else listOf(),
        )
    }
}
