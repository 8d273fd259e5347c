/*
 * Builds, once per view model, the rows for the climb angle screen from the climb's summary, its
 * listed angles and its per-angle stats. The activity's adapter reads items directly, so the lazy
 * block runs on first access. The Factory passes the climb UUID into the constructor.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.service.AllServices

internal class ClimbAngleViewModel(val climbUUID: String) : ViewModel() {
    /** Holds the data for the recycler view. */
    val items by lazy {
        val items = mutableListOf<CAItem>()

        // With no summary the list stays empty and the screen shows no rows.
        val climbSummary = AllServices.readClimbSummary(climbUUID)
        if (climbSummary != null) {
            val listedAngles = AllServices.readListedAnglesForClimb(climbUUID)
            val climbStats = AllServices.readClimbStats(climbUUID)

            // Keys each stat by its angle; if two stats share an angle, the later one wins.
            val climbStatsChunk = climbStats.associateBy({ it.angle }, {it })
            if (listedAngles.isNotEmpty()) {
                for (angle in listedAngles) {
                    // A draft climb gives draft rows for every listed angle, whatever stats exist.
                    if (climbSummary.isDraft) {
                        items.add(CAAngleDraft(angle))
                    } else {
                        // Example: listed angles [25, 40] with a stat only at 40 give Project(25)
                        // then Established(40), in listed order.
                        val climbStat = climbStatsChunk[angle]
                        if (climbStat == null) {
                            items.add(CAAngleProject(angle))
                        } else {
                            items.add(CAAngleEstablished(climbSummary, climbStat, angle))
                        }
                    }
                }
            }
        }

        return@lazy items
    }

    /* -- Initialization */
    class Factory(val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(String::class.java).newInstance(climbUUID)
    }
}
