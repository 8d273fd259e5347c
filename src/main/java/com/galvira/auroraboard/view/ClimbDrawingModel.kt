/*
 * Holds the wall edges, the wall image filename, the hold-set image filenames, the cpmds list, one
 * optional featured entry and a colour-blind flag, all as read-only properties. The only change it
 * offers is a new model with the featured entry cleared.
 */
package com.galvira.auroraboard.view

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

class ClimbDrawingModel(
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int,
    val wallImageFilename: String,
    val holdSetImageFilenames: Set<String>,
    val cpmds: List<ClimbPlacementMinimalData>,
    val featuredCPMD: ClimbPlacementMinimalData?,
    val isColorBlind: Boolean
) {

    /**
     * Leaves this model untouched and passes every other value through, so the new model shares
     * the same set and list instances.
     */
    fun clearFeaturedCPMD(): ClimbDrawingModel {
        return ClimbDrawingModel(
            edgeLeft,
            edgeRight,
            edgeBottom,
            edgeTop,
            wallImageFilename,
            holdSetImageFilenames,
            cpmds,
            null,
            isColorBlind
        )
    }

}
