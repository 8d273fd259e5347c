/*
 * Parses explore search results from JSON into climb, circuit and profile results that share the
 * marker interface ExploreResult. exploreResultsFromJSONData sends each array item to a per-type
 * parser based on its _type field. Any item whose parser returns null is dropped.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

interface ExploreResult

/**
 * Needs uuid and name; created_at and user are optional and become null when absent or when the
 * profile does not parse.
 */
fun exploreClimbResultFromJSONData(data: JSONObject): ExploreClimbResult? {
    if (data.has("uuid") && data.has("name")) {
        return ExploreClimbResult(
            uuid = data.getString("uuid"),
            name = data.getString("name"),
            createdAt = data.takeIf { it.has("created_at") }?.getString("created_at"),
            user = data.takeIf { it.has("user") }?.getJSONObject("user")?.let { json ->
                profileFromJSONData(json)
            },
        )
    }

    return null
}

fun exploreCircuitResultFromJSONData(data: JSONObject): ExploreCircuitResult? {
    // All seven keys must be present, otherwise the result is null.
    if (data.has("uuid") && data.has("name") && data.has("description") && data.has("color") && data.has("count") && data.has("created_at") && data.has("user")) {
        var color = data.getString("color")
        // Only the exact value 000000 is swapped for 808080, and other colours pass through
        // unchanged.
        if (color == "000000") { color = "808080" }

        // If the nested profile parses to null, the whole circuit is rejected.
        return ExploreCircuitResult(
            uuid = data.getString("uuid"),
            name = data.getString("name"),
            description = data.getString("description"),
            color = color,
            count = data.getInt("count"),
            createdAt = data.getString("created_at"),
            user = data.getJSONObject("user").let { json ->
                profileFromJSONData(json)
            } ?: return null
        )
    }

    return null
}

fun exploreResultsFromJSONData(data: JSONArray): List<ExploreResult> {
    val array = mutableListOf<ExploreResult>()

    (0 until data.length()).forEach { idx ->
        val item = data.getJSONObject(idx)

        // Items without _type, with an unknown type, or rejected by their parser are skipped, and
        // input order is kept.
        if (item.has("_type")) {
            when (item.getString("_type")) {
                "user" -> profileFromJSONData(item)?.let { array.add(it) }
                "climb" -> exploreClimbResultFromJSONData(item)?.let { array.add(it) }
                "circuit" -> exploreCircuitResultFromJSONData(item)?.let { array.add(it) }
                else -> { }
            }
        }
    }

    return array
}
