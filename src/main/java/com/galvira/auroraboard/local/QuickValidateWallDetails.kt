/*
 * Checks wall details locally and returns an empty set unless the name is missing.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.WallDetails

internal fun quickValidateWallDetails(
    wallDetails: WallDetails
): Set<ValidationIssue> {
    val wallName = wallDetails.name

    return mutableSetOf<ValidationIssue>().apply {
        // A name of only spaces counts as blank and yields wall_name_required.
        if (wallName.isBlank()) add(NameValidationIssue(
            ConcreteValidationIssue(
                "wall_name_required"
            )
        ))
    }
}
