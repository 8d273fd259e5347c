/*
 * Parses a climb's stats JSON into a ClimbInfo: the top-level parser requires the quality,
 * difficulty and ascents arrays, then hands each element to one of three element parsers. Element
 * parsers return null when a required key is absent, and the caller silently drops those entries,
 * so a partly malformed array still yields the valid rest.
 */
@file:JvmName("ClimbInfoKt")

package com.galvira.auroraboard.model

import org.json.JSONObject

fun climbInfoFromJSONData(data: JSONObject): ClimbInfo? {
    val hasQuality : Boolean = data.has("quality")
    val hasDifficulty : Boolean = data.has("difficulty")
    val hasAscents : Boolean = data.has("ascents")

    // Any of the three arrays missing makes the whole result null rather than partial.
    if (!hasQuality || !hasDifficulty || !hasAscents) {
        return null
    }

    val qualityBars : MutableList<ClimbInfoBar> = mutableListOf<ClimbInfoBar>()
    val qualityArray = data.getJSONArray("quality")
    // length() - 1 is -1 for an empty array, making the range empty and the list empty. An element
    // that isn't an object makes getJSONObject throw, and nothing here catches it.
    for (i in 0..(qualityArray.length() - 1)) {
        val qualityObj = qualityArray.getJSONObject(i)
        val bar = climbInfoQualityBarFromJSONData(qualityObj)
        if (bar != null) {
            qualityBars.add(bar)
        }
    }

    val difficultyBars : MutableList<ClimbInfoBar> = mutableListOf<ClimbInfoBar>()
    val difficultiesArray = data.getJSONArray("difficulty")
    for (i in 0..(difficultiesArray.length() - 1)) {
        val difficultyObj = difficultiesArray.getJSONObject(i)
        val bar = climbInfoDifficultyBarFromJSONData(difficultyObj)
        if (bar != null) {
            difficultyBars.add(bar)
        }
    }

    val ascents : MutableList<ClimbInfoAscent> = mutableListOf<ClimbInfoAscent>()
    val ascentsArray = data.getJSONArray("ascents")
    for (i in 0..(ascentsArray.length() - 1)) {
        val ascentObj = ascentsArray.getJSONObject(i)
        val ascent = climbInfoAscentFromJSONData(ascentObj)
        if (ascent != null) {
            ascents.add(ascent)
        }
    }

    return ClimbInfo(qualityBars, difficultyBars, ascents)
}

/**
 * Quality and difficulty bars share ClimbInfoBar, with the quality value as first argument and the
 * count as second; {"quality":3,"count":12} gives ClimbInfoBar(3, 12).
 */
fun climbInfoQualityBarFromJSONData(data: JSONObject): ClimbInfoBar? {
    val hasQuality : Boolean = data.has("quality")
    val hasCount : Boolean = data.has("count")

    if (!hasQuality || !hasCount) {
        return null
    }

    return ClimbInfoBar(data.getInt("quality"), data.getInt("count"))
}

fun climbInfoDifficultyBarFromJSONData(data: JSONObject): ClimbInfoBar? {
    val hasDifficulty : Boolean = data.has("difficulty")
    val hasCount : Boolean = data.has("count")

    if (!hasDifficulty || !hasCount) {
        return null
    }

    return ClimbInfoBar(data.getInt("difficulty"), data.getInt("count"))
}

fun climbInfoAscentFromJSONData(data: JSONObject): ClimbInfoAscent? {
    val hasUserId : Boolean = data.has("user_id")
    val hasUserName : Boolean = data.has("user_username")
    val hasAngle : Boolean = data.has("angle")
    val hasIsMirror : Boolean = data.has("is_mirror")
    val hasAttemptId : Boolean = data.has("attempt_id")
    val hasQuality : Boolean =  data.has("quality")
    val hasDifficulty : Boolean = data.has("difficulty")
    val hasIsBenchmark : Boolean = data.has("is_benchmark")
    val hasComment : Boolean = data.has("comment")
    val hasClimbedAt : Boolean = data.has("climbed_at")

    // All ten keys must be present; user_avatar_image is the only field allowed to be absent.
    if (!hasUserId || !hasUserName || !hasAngle || !hasIsMirror || !hasAttemptId || !hasQuality
        || !hasDifficulty || !hasIsBenchmark || !hasComment || !hasClimbedAt) {

        return null
    }

    val userId : Int = data.getInt("user_id")
    val username : String = data.getString("user_username")
    // isNull is true both for a missing key and for JSON null, so either case gives a null avatar.
    val userAvatarImage : String? = if (!data.isNull("user_avatar_image")) data.getString("user_avatar_image") else null
    val angle : Int = data.getInt("angle")
    val isMirror : Boolean = data.getBoolean("is_mirror")
    val attemptId : Int = data.getInt("attempt_id")
    val quality : Int = data.getInt("quality")
    val difficulty : Int =  data.getInt("difficulty")
    val isBenchmark : Boolean = data.getBoolean("is_benchmark")
    val comment : String = data.getString("comment")
    val climbedAt : String = data.getString("climbed_at")


    return ClimbInfoAscent(userId, username, userAvatarImage, angle, isMirror, attemptId,
        quality, difficulty, isBenchmark, comment, climbedAt)
}
