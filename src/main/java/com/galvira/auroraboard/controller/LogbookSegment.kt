/*
 * Pairs a name with a logbook range; both are read-only.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.LogbookRange

internal class LogbookSegment(name: String, range: LogbookRange) {
    val name = name
    val range = range
}
