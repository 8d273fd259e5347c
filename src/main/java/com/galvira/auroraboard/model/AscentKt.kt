/*
 * Builds Ascent objects from two sources: JSON, where every required key must be present or null
 * is returned, and AscentDetails, where a fresh uuid is made and the Date is formatted to text.
 * Both paths set wallUUID, createdAt and rejectionReasonCode to null.
 */
package com.galvira.auroraboard.model

import java.text.SimpleDateFormat
import java.util.UUID

import org.json.JSONObject

/**
 * No time zone or locale is given, so formatting uses the device defaults.
 */
private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'")

fun ascentFromJSONData(data: JSONObject): Ascent? {
    // has() only checks presence, so a value of the wrong type still makes a getter below throw
    // JSONException.
    return if (
        data.has("uuid") &&
        data.has("climb_uuid") &&
        data.has("angle") &&
        data.has("is_mirror") &&
        data.has("user_id") &&
        data.has("attempt_id") &&
        data.has("quality") &&
        data.has("difficulty") &&
        data.has("is_benchmark") &&
        data.has("comment") &&
        data.has("climbed_at")
    ) {
        val uuid = data.getString("uuid")
        val climbUUID = data.getString("climb_uuid")
        val angle = data.getInt("angle")
        val isMirror = data.getBoolean("is_mirror")
        val userID = data.getInt("user_id")
        val attemptID = data.getInt("attempt_id")
        val quality = data.getInt("quality")
        val difficulty = data.getInt("difficulty")
        val isBenchmark = data.getBoolean("is_benchmark")
        val comment = data.getString("comment")
        val climbedAt = data.getString("climbed_at")
        // These three stay null even if the JSON holds such keys.
        val wallUUID: String? = null
        val createdAt: String? = null
        val rejectionReasonCode: Int? = null

        Ascent(uuid, wallUUID, climbUUID, angle, isMirror, userID, attemptID, quality, difficulty, isBenchmark, comment, climbedAt, createdAt, rejectionReasonCode)
    } else null
}

fun createAscentFromAscentDetails(ascentDetails: AscentDetails): Ascent {
    // Removing the dashes leaves 32 hex characters, the same form CircuitDetails uses for new
    // uuids.
    val uuid = UUID.randomUUID().toString().replace("-", "")
    val wallUUID: String? = null
    val climbUUID = ascentDetails.climbUUID
    val angle = ascentDetails.angle
    val isMirror = ascentDetails.isMirror
    val userID = ascentDetails.userID
    val attemptID = ascentDetails.attemptID
    val quality = ascentDetails.quality
    val difficulty = ascentDetails.difficulty
    val isBenchmark = ascentDetails.isBenchmark
    val comment = ascentDetails.comment
    // Milliseconds fill the first three of six fraction digits, so 45 ms becomes 045000.
    val climbedAt = formatter.format(ascentDetails.climbedAt)
    val createdAt: String? = null
    val rejectionReasonCode: Int? = null

    return Ascent(uuid, wallUUID, climbUUID, angle, isMirror, userID, attemptID, quality, difficulty, isBenchmark, comment, climbedAt, createdAt, rejectionReasonCode)
}
