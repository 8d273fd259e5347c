/*
 * Parses a Circuit from JSON and maps stored color codes to display colors. Climbs are optional,
 * and entries without a uuid are skipped. A user that does not parse to a Profile makes the result
 * null, while other missing keys throw.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

fun mapCircuitColorToDisplayColor(color: String): String {
    // Only two codes are remapped; for example, "0000FF" becomes "0080FF", and any other value is
    // returned unchanged.
    return when (color) {
        "000000" -> "808080"
        "0000FF" -> "0080FF"
        else -> color
    }
}

fun circuitFromJSONData(data: JSONObject): Circuit? {
    val climbs = mutableListOf<CircuitClimb>()
    if (data.has("climbs")) {
        val climbsData = data.getJSONArray("climbs")
        val climbsCount = climbsData.length()
        for (climbIndex in 0 until climbsCount) {
            val climbData = climbsData.getJSONObject(climbIndex)
            if (climbData.has("uuid")) {
                val uuid = climbData.getString("uuid")
                climbs.add(CircuitClimb(uuid))
            }
        }
    }
    // getJSONObject throws if "user" is missing, while a user that profileFromJSONData rejects
    // yields null for the whole circuit.
    return data.getJSONObject("user").let {
        profileFromJSONData(it)
    }?.let { profile ->
        val color = data.getString("color").let {
            // Only "000000" is remapped here; unlike mapCircuitColorToDisplayColor, "0000FF" is
            // kept as given.
            when (it) {
                "000000" -> "808080"
                else -> it
            }
        }
        // Name and description are trimmed, and the other strings are kept as they arrive.
        Circuit(
            uuid = data.getString("uuid"),
            name = data.getString("name").trim(),
            description = data.getString("description").trim(),
            color = color,
            isPublic = data.getBoolean("is_public"),
            isListed = data.getBoolean("is_listed"),
            createdAt = data.getString("created_at"),
            climbs = climbs,
            user = profile
        )
    }
}
