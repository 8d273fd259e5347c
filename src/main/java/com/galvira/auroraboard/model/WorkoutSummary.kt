/*
 * A logbook entry that holds only a workout's date string.
 */
package com.galvira.auroraboard.model

class WorkoutSummary(
    val date: String
): LogbookEntry
