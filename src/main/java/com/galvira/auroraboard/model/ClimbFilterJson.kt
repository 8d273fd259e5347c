/*
 * Builds a ClimbFilter from a JSON object, taking each setting from its snake_case key when
 * present and otherwise from the matching file-level default. Two helpers convert between string
 * lists and JSONArray, and the parser uses the JSONArray-to-list one for the three circuit UUID
 * lists. The defaults leave names and difficulty bounds unset, include every category except
 * blocked climbs, require nothing, and sort by "best".
 */
@file:JvmName("ClimbFilterKt")

package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fallback values used by climbFilterFromJSON for each absent key; null means the filter carries
 * no value for that field.
 */
internal val defaultClimbName : String? = null
internal val defaultSetterName : String? = null

internal val defaultIncludeBoulders : Boolean = true
internal val defaultIncludeRoutes : Boolean = true

internal val defaultIncludeEstablisheds : Boolean = true
internal val defaultIncludeProjects : Boolean = true
internal val defaultIncludeDrafts : Boolean = true

internal val defaultIncludeClimbedClimbs : Boolean = true
internal val defaultIncludeUnclimbedClimbs : Boolean = true

internal val defaultRequireLike : Boolean = false
internal val defaultIncludeBlocked : Boolean = false

internal val defaultRequireBetaLinks : Boolean = false
internal val defaultRequireBenchmark : Boolean = false

internal val defaultAnyOfCircuitUUIDs : List<String> = listOf()
internal val defaultAllOfCircuitUUIDs : List<String> = listOf()
internal val defaultNoneOfCircuitUUIDs : List<String> = listOf()

internal val defaultMinDifficulty : Int? = null
internal val defaultMaxDifficulty : Int? = null

/**
 * Declared var, so reassigning it changes the sort that every later parse uses when the "sort" key
 * is absent.
 */
internal var defaultSort : String = "best"


/**
 * Copies elements in list order; an empty list gives an empty array.
 */
fun listOfStringToJSONArray(a: List<String>): JSONArray {
    val json = JSONArray()
    for (i in a.indices) {
        json.put(a[i])
    }
    return json
}

/**
 * For an empty array the range 0..-1 has no steps, so an empty list is returned.
 */
fun jsonArrayToListOfString(a: JSONArray): List<String> {
    val list = mutableListOf<String>()
    for (i in 0..(a.length() - 1)) {
        list.add(a.getString(i))
    }
    return list
}

fun climbFilterFromJSON(data: JSONObject): ClimbFilter {

    // any_of_circuit_uuids
    var anyOf : List<String> = defaultAnyOfCircuitUUIDs
    // A key that is present but not an array makes getJSONArray throw JSONException, which is not
    // caught here, so the whole parse fails.
    if (data.has("any_of_circuit_uuids")) {
        val a: JSONArray = data.getJSONArray("any_of_circuit_uuids")
        anyOf = jsonArrayToListOfString(a)
    }

    // all_of_circuit_uuids
    var allOf : List<String> = defaultAllOfCircuitUUIDs
    if (data.has("all_of_circuit_uuids")) {
        val a: JSONArray = data.getJSONArray("all_of_circuit_uuids")
        allOf = jsonArrayToListOfString(a)
    }

    // none_of_circuit_uuids
    var noneOf : List<String> = defaultNoneOfCircuitUUIDs
    if (data.has("none_of_circuit_uuids")) {
        val a: JSONArray = data.getJSONArray("none_of_circuit_uuids")
        noneOf = jsonArrayToListOfString(a)
    }

    // Each field follows the same present-or-default pattern; for example {"include_routes":
    // false} yields includeRoutes false with every other field at its default. A present key whose
    // value can't be read as the requested type throws rather than falling back.
    return ClimbFilter(
        climbName = if (data.has("climb_name")) data.getString("climb_name") else defaultClimbName,
        setterName = if (data.has("setter_name")) data.getString("setter_name") else defaultSetterName,
        includeBoulders = if (data.has("include_boulders")) data.getBoolean("include_boulders") else defaultIncludeBoulders,
        includeRoutes = if (data.has("include_routes")) data.getBoolean("include_routes") else defaultIncludeRoutes,
        includeEstablisheds = if (data.has("include_establisheds")) data.getBoolean("include_establisheds") else defaultIncludeEstablisheds,
        includeProjects = if (data.has("include_projects")) data.getBoolean("include_projects") else defaultIncludeProjects,
        includeDrafts = if (data.has("include_drafts")) data.getBoolean("include_drafts") else defaultIncludeDrafts,
        includeClimbedClimbs = if (data.has("include_climbed_climbs")) data.getBoolean("include_climbed_climbs") else defaultIncludeClimbedClimbs,
        includeUnclimbedClimbs = if (data.has("include_unclimbed_climbs")) data.getBoolean("include_unclimbed_climbs") else defaultIncludeUnclimbedClimbs,
        requireLike = if (data.has("require_like")) data.getBoolean("require_like") else defaultRequireLike,
        includeBlocked = if (data.has("include_blocked")) data.getBoolean("include_blocked") else defaultIncludeBlocked,
        requireBetaLinks = if (data.has("require_beta_links")) data.getBoolean("require_beta_links") else defaultRequireBetaLinks,
        requireBenchmark = if (data.has("require_benchmark")) data.getBoolean("require_benchmark") else defaultRequireBenchmark,
        anyOfCircuitUUIDs = anyOf,
        allOfCircuitUUIDs = allOf,
        noneOfCircuitUUIDs = noneOf,
        minDifficulty = if (data.has("min_difficulty")) data.getInt("min_difficulty") else defaultMinDifficulty,
        maxDifficulty = if (data.has("max_difficulty")) data.getInt("max_difficulty") else defaultMaxDifficulty,
        sort = if (data.has("sort")) data.getString("sort") else defaultSort
    )
}
