/*
 * Parses workout templates and workouts from org.json data into the model classes.
 * workoutTemplatesFromJSONData walks an array and hands each object to
 * workoutTemplateFromJSONData, which sends each knob, by its type string, to one of three knob
 * parsers. Each parser checks its required keys first and returns null when one is missing.
 * Callers drop those nulls, so a malformed entry is left out instead of failing the whole list.
 * workoutFromJSONData copies params without typing them and keeps only climbs that have all three
 * fields.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

class Workout (
    val params: Map<String, Any>,
    val climbs: List<WorkoutClimb>,
)

fun workoutTemplateIntegerKnobFromJSONData(data: JSONObject): WorkoutTemplateIntegerKnob? {
    if (!data.has("name") || !data.has("title") || !data.has("description") || !data.has("default")) {
        return null
    }

    /**
     * min and max become null when absent or JSON null, so either bound may be open; for example
     * {"min": 1} gives min 1 and max null.
     */
    val min = if (data.has("min") && !data.isNull("min")) { data.getInt("min") } else { null }
    val max = if (data.has("max") && !data.isNull("max")) { data.getInt("max") } else { null }

    return WorkoutTemplateIntegerKnob(
        data.getString("name"),
        data.getString("title"),
        data.getString("description"),
        data.getInt("default"),
        min,
        max,
    )
}

/**
 * default is read with getInt and stored as an Int.
 */
fun workoutTemplateBooleanKnobFromJSONData(data: JSONObject): WorkoutTemplateBooleanKnob? {
    if (!data.has("name") || !data.has("title") || !data.has("description") || !data.has("default")) {
        return null
    }

    return WorkoutTemplateBooleanKnob(
        data.getString("name"),
        data.getString("title"),
        data.getString("description"),
        data.getInt("default"),
    )
}

fun workoutTemplateSelectKnobFromJSONData(data: JSONObject): WorkoutTemplateSelectKnob? {
    if (!data.has("name") || !data.has("title") || !data.has("description") || !data.has("default") || !data.has("options")) {
        return null
    }

    val options = data.getJSONArray("options")
    val parsedOptions = mutableListOf<WorkoutTemplateSelectOption>()

    for (i in 0 until options.length()) {
        val option = options.getJSONObject(i)

        // Options lacking value or title are skipped, so the list may be shorter than the array,
        // or empty.
        if (!option.has("value") || !option.has("title")) { continue }

        parsedOptions.add(WorkoutTemplateSelectOption(
            option.getInt("value"),
            option.getString("title"),
        ))
    }

    return WorkoutTemplateSelectKnob(
        data.getString("name"),
        data.getString("title"),
        data.getString("description"),
        data.getInt("default"),
        parsedOptions,
    )
}

fun workoutTemplateFromJSONData(data: JSONObject): WorkoutTemplate? {
    // knobs is optional: without it the template gets an empty knob list.
    if (!data.has("name") || !data.has("title") || !data.has("description")) {
        return null
    }

    val parsedKnobs = mutableListOf<WorkoutTemplateKnob>()

    if (data.has("knobs")) {
        val knobsArr = data.getJSONArray("knobs")
        for (i in 0 until knobsArr.length()) {
            val knob = knobsArr.getJSONObject(i)
            // Knobs without a type, or with a type other than integer, boolean or select, are
            // dropped, as are knobs that their parser rejects.
            if (!knob.has("type")) { continue }
            val knobType = knob.getString("type")

            val parsedKnob: WorkoutTemplateKnob? = when (knobType) {
                "integer" -> workoutTemplateIntegerKnobFromJSONData(knob)
                "boolean" -> workoutTemplateBooleanKnobFromJSONData(knob)
                "select" -> workoutTemplateSelectKnobFromJSONData(knob)
                else -> null
            }

            if (parsedKnob != null) {
                parsedKnobs.add(parsedKnob)
            }
        }
    }

    return WorkoutTemplate(
        data.getString("name"),
        data.getString("title"),
        data.getString("description"),
        parsedKnobs
    )
}

fun workoutTemplatesFromJSONData(data: JSONArray): List<WorkoutTemplate> {
    val parsed = mutableListOf<WorkoutTemplate>()

    for (i in 0 until data.length()) {
        val templateData = data.getJSONObject(i)
        val parsedTemplate = workoutTemplateFromJSONData(templateData)
        if (parsedTemplate != null) {
            parsed.add(parsedTemplate)
        }
    }

    return parsed
}

fun workoutFromJSONData(data: JSONObject): Workout? {
    if (!data.has("params") || !data.has("climbs")) {
        return null
    }

    val paramsData = data.getJSONObject("params")
    val params = mutableMapOf<String, Any>()

    // Values are kept as raw org.json objects, so a JSON null arrives as JSONObject.NULL and
    // nested objects stay JSONObject.
    for (key in paramsData.keys()) {
        params[key] = paramsData.get(key)
    }

    val climbsData = data.getJSONArray("climbs")
    val parsedClimbs = mutableListOf<WorkoutClimb>()

    for (i in 0 until climbsData.length()) {
        val climbData = climbsData.getJSONObject(i)

        // Climbs missing any of uuid, difficulty or section are skipped; a value that is present
        // but of the wrong type still makes the getter throw JSONException.
        if (!climbData.has("uuid") || !climbData.has("difficulty") || !climbData.has("section")) { continue }

        parsedClimbs.add(WorkoutClimb(
            climbData.getString("uuid"),
            climbData.getInt("difficulty"),
            climbData.getString("section"),
        ))
    }

    return Workout(params, parsedClimbs)
}
