/*
 * Renders one climb row of a RecyclerView list from a ClimbSummary plus per-angle data read from
 * AllServices. The child views are looked up once when the holder is created, and bindClimbSummary
 * refills all of them on every bind, because a recycled holder still carries whatever the previous
 * climb left behind. The row takes one of four shapes: stats at the requested angle, a "Project"
 * using the nearest angle's stats, a plain "Project", or a draft label. Gutter icons, circuit
 * chips and the click listener are rebuilt on each bind for the same reason.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.service.AllServices

open class ClimbViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The four gutter icons are found here while they still sit inside the gutter. The fields keep
     * them alive after removeAllViews detaches them, so the same instances can be added back on
     * later binds.
     */
    private val gutter: ViewGroup = view.findViewById(R.id.gutter)
    private val checkmark: ImageView = view.findViewById(R.id.checkmark)
    private val liked: ImageView = view.findViewById(R.id.liked)
    private val blocked: ImageView = view.findViewById(R.id.blocked)
    private val instagram: ImageView = view.findViewById(R.id.instagram)

    private val name: TextView = view.findViewById(R.id.name)
    private val history: TextView = view.findViewById(R.id.extra_info)
    private val difficulty: TextView = view.findViewById(R.id.difficulty)
    private val benchmark: ImageView = view.findViewById(R.id.benchmark)
    private val stars: ViewGroup = view.findViewById(R.id.stars)
    private val firstStar: ImageView = view.findViewById(R.id.first_star)
    private val secondStar: ImageView = view.findViewById(R.id.second_star)
    private val thirdStar: ImageView = view.findViewById(R.id.third_star)
    private val angleProjectWrapper: ViewGroup = view.findViewById(R.id.angle_project_wrapper)
    private val angleProjectDifficulty: TextView = view.findViewById(R.id.angle_project_difficulty)
    private val angleProjectBenchmark: ImageView = view.findViewById(R.id.angle_project_benchmark)
    private val angleProjectFirstStar: ImageView = view.findViewById(R.id.angle_project_first_star)
    private val angleProjectSecondStar: ImageView = view.findViewById(R.id.angle_project_second_star)
    private val angleProjectThirdStar: ImageView = view.findViewById(R.id.angle_project_third_star)
    private val angleProjectAngle: TextView = view.findViewById(R.id.angle_project_angle)
    private val draft: TextView = view.findViewById(R.id.draft)

    private var labelList: ViewGroup = view.findViewById(R.id.circuit_list)
    private var climbUUID: String? = null

    fun bindClimbSummary(
        context: Context,
        climbSummary: ClimbSummary,
        angle: Int,
        displayAngleWithDifficultyGrade: Boolean,
        grey: Int,
        yellow: Int,
        onClimbClickedListener: OnClimbClickedListener?
    ) {
        val uuid = climbSummary.uuid
        climbUUID = uuid

        // Null when this climb has no stat at exactly this angle; that null decides which display
        // branch runs further down.
        val climbStat = AllServices.readClimbStat(uuid, angle)

        // Clearing and re-adding keeps the icon order fixed as checkmark, liked, blocked,
        // instagram, and drops icons left over from the previous climb.
        gutter.removeAllViews()
        // The checkmark needs both a stat at this angle and some recorded ascent other than NONE.
        if (climbStat != null && AllServices.readWhichAscents(climbStat.climbUUID, climbStat.angle) != WhichAscents.NONE) {
            gutter.addView(checkmark)
            displayCheckmark(climbStat, checkmark)
        }
        if (AllServices.readEntityHasTagWithName(uuid, "~flag")) {
            gutter.addView(liked)
        }
        if (AllServices.readEntityHasTagWithName(uuid, "~block")) {
            gutter.addView(blocked)
        }
        if (AllServices.readBetaLinks(uuid).isNotEmpty()) {
            gutter.addView(instagram)
        }

        name.text = climbSummary.name

        val setterUsername = climbSummary.setterUsername
        var faUsername: String? = null
        var ascensionistCount: Int? = null
        if (climbStat != null) {
            faUsername = climbStat.faUsername
            ascensionistCount = climbStat.ascensionistCount
        }
        // The when compares setterUsername with faUsername by equality. Setter "ann", FA "ann", 3
        // ascensionists gives "Set & FA: ann, 3 ascents"; setter "ann", FA "bo", 1 ascensionist
        // gives "Set: ann, FA: bo, 1 ascent"; with no stat the count is skipped.
        var historyText = when (setterUsername) {
            faUsername -> "Set & FA: $setterUsername"
            else -> {
                var text = "Set: $setterUsername"
                faUsername?.let { text += ", FA: $faUsername" }
                text
            }
        }
        ascensionistCount?.let { historyText += ", $ascensionistCount ${if (ascensionistCount == 1) "ascent" else "ascents"}" }
        history.text = historyText

        // Every branch below sets the visibility of all five of difficulty, benchmark, stars,
        // angleProjectWrapper and draft, so nothing shown for an earlier climb survives a rebind.
        if (climbStat != null) {
            difficulty.visibility = View.VISIBLE
            benchmark.visibility =
                if (AllServices.displayBenchmarks(context) && climbStat.benchmarkDifficulty != null)
                    View.VISIBLE
                else
                    View.GONE
            stars.visibility = View.VISIBLE
            angleProjectWrapper.visibility = View.GONE
            draft.visibility = View.GONE

            displayDifficulty(
                climbSummary.type,
                climbStat,
                displayAngleWithDifficultyGrade,
                difficulty
            )
            // Stats from the requested angle get yellow stars; the closest-angle branch uses grey
            // instead.
            displayQuality(climbStat, firstStar, secondStar, thirdStar, yellow)
        }
        else {
            // Not climbed at this angle: show the closest angle's stats, if any
            val closestClimbStat = AllServices.readClosestClimbStat(uuid, angle)
            // The difficulty cell only says "Project", while the nearest stat's grade, benchmark
            // icon, grey stars and angle go into the angle-project wrapper.
            if (closestClimbStat != null) {
                difficulty.visibility = View.VISIBLE
                benchmark.visibility = View.GONE
                stars.visibility = View.GONE
                angleProjectWrapper.visibility = View.VISIBLE
                draft.visibility = View.GONE

                difficulty.text = "Project"
                displayDifficulty(
                    climbSummary.type,
                    closestClimbStat,
                    displayAngleWithDifficultyGrade,
                    angleProjectDifficulty
                )
                angleProjectBenchmark.visibility =
                    if (AllServices.displayBenchmarks(context) && closestClimbStat.benchmarkDifficulty != null)
                        View.VISIBLE
                    else
                        View.GONE
                displayQuality(
                    closestClimbStat,
                    angleProjectFirstStar,
                    angleProjectSecondStar,
                    angleProjectThirdStar,
                    grey
                )
                displayAngle(closestClimbStat, angleProjectAngle)
            }
            else {
                // With no stat at any angle, a published climb shows a bare "Project" and a draft
                // shows only the draft label.
                if (!climbSummary.isDraft) {
                    difficulty.visibility = View.VISIBLE
                    benchmark.visibility = View.GONE
                    stars.visibility = View.GONE
                    angleProjectWrapper.visibility = View.GONE
                    draft.visibility = View.GONE

                    difficulty.text = "Project"
                }
                else {
                    difficulty.visibility = View.GONE
                    benchmark.visibility = View.GONE
                    stars.visibility = View.GONE
                    angleProjectWrapper.visibility = View.GONE
                    draft.visibility = View.VISIBLE
                }
            }
        }

        // Circuit chips are refilled on every bind from the circuits of this uuid.
        populateCircuitChips(labelList, AllServices.readCircuitDetails(uuid))

        // The listener is replaced or cleared on every bind; the lambda captures the local uuid,
        // so a click reports the climb that is currently bound.
        if (onClimbClickedListener != null) {
            itemView.setOnClickListener {
                onClimbClickedListener.onClimbClicked(uuid)
            }
        }
        else {
            itemView.setOnClickListener(null)
        }
    }
}
