/*
 * Holds a logbook range filter and converts it to and from a JSON object with a single "range"
 * key. toData writes the lower-case name of the range, and ascentsFilterFromJSON maps those same
 * five strings back. A filter written by toData therefore reads back with the same range, and
 * equalTo then reports the two as matching.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class AscentsFilter(val range: LogbookRange) {

    /**
     * Only the range is compared, and a null other gives false.
     */
    fun equalTo(other: AscentsFilter?): Boolean {
        return other != null && range == other.range
    }

    fun toData(): JSONObject {
        val data = JSONObject()
        // Each enum value gets its own string, so DAY is stored as {"range": "day"}.
        when (range) {
            LogbookRange.DAY -> data.put("range", "day")
            LogbookRange.WEEK -> data.put("range", "week")
            LogbookRange.MONTH -> data.put("range", "month")
            LogbookRange.YEAR -> data.put("range", "year")
            LogbookRange.ALL -> data.put("range", "all")
        }
        return data
    }
}

/**
 * Reads what toData writes; a missing or unknown range gives null.
 */
fun ascentsFilterFromJSON(data: JSONObject): AscentsFilter? {
    if (!data.has("range")) return null
    val range = when (data.getString("range")) {
        "day" -> LogbookRange.DAY
        "week" -> LogbookRange.WEEK
        "month" -> LogbookRange.MONTH
        "year" -> LogbookRange.YEAR
        "all" -> LogbookRange.ALL
        else -> return null
    }
    return AscentsFilter(range)
}
