/*
 * Holds shared helpers for the search screen: integer request codes, a mapping from sort keys to
 * display strings, and a filter that turns selected circuit ids into circuit details before the
 * chips are populated.
 */
@file:JvmName("SearchFragmentKt")

package com.galvira.auroraboard.controller

import android.content.res.Resources
import android.view.ViewGroup

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails

internal const val REQUEST_SETTER_NAME = 0
internal const val REQUEST_MIN_DIFFICULTY = 1
internal const val REQUEST_MAX_DIFFICULTY = 2
internal const val REQUEST_ANY_OF_CIRCUIT_UUIDS = 3
internal const val REQUEST_ALL_OF_CIRCUIT_UUIDS = 4
internal const val REQUEST_NONE_OF_CIRCUIT_UUIDS = 5
internal const val REQUEST_SORT = 6

/**
 * Convert to a more user-friendly string.
 */
internal fun mapSort(segmentValue: String, resources: Resources): String {
    // Known sort keys map to localized strings, for example "most_repeats" to
    // R.string.most_repeats, while any other value, such as "foo", is returned unchanged.
    return when (segmentValue) {
        "oldest" -> resources.getString(R.string.oldest)
        "newest" -> resources.getString(R.string.newest)
        "hardest" -> resources.getString(R.string.hardest)
        "easiest" -> resources.getString(R.string.easiest)
        "best" -> resources.getString(R.string.best)
        "most_repeats" -> resources.getString(R.string.most_repeats)
        "least_repeats" -> resources.getString(R.string.least_repeats)
        "random" -> resources.getString(R.string.random)
        else -> segmentValue
    }
}

internal fun populateSomeCircuitChips(
    root: ViewGroup,
    labels: List<CircuitDetails>,
    selectedCircuitUUIDs: List<String>
) {
    // The result follows the order of selectedCircuitUUIDs, ids with no match in labels are
    // dropped, and a repeated id adds the same circuit twice.
    val selectedCircuits = mutableListOf<CircuitDetails>().apply {
        for (uuid in selectedCircuitUUIDs) {
            labels.find { it.uuid == uuid }?.let { add(it) }
        }
    }
    populateCircuitChips(root, selectedCircuits)
}
