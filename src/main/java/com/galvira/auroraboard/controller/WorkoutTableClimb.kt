/*
 * A workout table entry that pairs a WorkoutClimb with an integer index.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.WorkoutClimb

class WorkoutTableClimb(
    val climb: WorkoutClimb,
    val index: Int
) : WorkoutTableItem
