/*
 * The time spans a logbook can be filtered by, from one day up to all.
 */
package com.galvira.auroraboard.model

enum class LogbookRange {
    DAY,
    WEEK,
    MONTH,
    YEAR,
    ALL
}
