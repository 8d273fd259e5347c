/*
 * Models exhibits, which record a climb shown on a board, and the paging filter used to fetch
 * them, along with their JSON parsers. exhibitsFromJSONData walks an array through
 * exhibitFromJSONData and drops entries that lack any of the three keys. exhibitsFilterFromJSON
 * requires serial_number and reads the before and after cursors only when they are present.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * One showing of a climb on the board with this serial number.
 */
class Exhibit(val climbUUID: String, val serialNumber: String, val createdAt: String)

/**
 * A page of exhibits of one board: before and after are created_at cursors, null for none.
 */
class ExhibitsFilter(val serialNumber: String, val before: String?, val after: String?) {
    /**
     * Filters match only when the serial number and both cursors agree, with null matching null; a
     * null other gives false.
     */
    fun equalTo(other: ExhibitsFilter?): Boolean {
        return other != null && serialNumber == other.serialNumber && before == other.before && after == other.after
    }
}

fun exhibitFromJSONData(data: JSONObject): Exhibit? {
    // All three keys are required, because getString throws when a key is missing.
    if (!data.has("climb_uuid") || !data.has("serial_number") || !data.has("created_at")) {
        return null
    }

    val climbUUID = data.getString("climb_uuid")
    val serialNumber = data.getString("serial_number")
    val createdAt = data.getString("created_at")

    return Exhibit(climbUUID, serialNumber, createdAt)
}

fun exhibitsFromJSONData(data: JSONArray): List<Exhibit> {
    val exhibitsData = data
    val exhibits = mutableListOf<Exhibit>()

    for (index in 0 until exhibitsData.length()) {
        val exhibitData = exhibitsData.getJSONObject(index)
        // An incomplete entry is skipped rather than failing the whole list; an element that is
        // not an object makes getJSONObject throw.
        val exhibit = exhibitFromJSONData(exhibitData) ?: continue

        exhibits.add(exhibit)
    }

    return exhibits
}

fun exhibitsFilterFromJSON(data: JSONObject): ExhibitsFilter? {
    if (!data.has("serial_number")) {
        return null
    }

    val serialNumber = data.getString("serial_number")

    var before: String? = null
    // An absent key leaves the cursor null, meaning no bound on that side.
    if (data.has("before")) {
        before = data.getString("before")
    }

    var after: String? = null
    if (data.has("after")) {
        after = data.getString("after")
    }

    return ExhibitsFilter(serialNumber, before, after)
}
