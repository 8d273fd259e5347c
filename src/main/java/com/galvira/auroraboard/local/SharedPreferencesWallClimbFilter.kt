/*
 * Stores one climb filter for each user and wall as the JSON text of filter.toData() and rebuilds
 * it with climbFilterFromJSON. A missing entry reads as null without any parsing.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.climbFilterFromJSON
import org.json.JSONObject

/**
 * Example key for user 3 and wall "w1": "wcf_for_userID_3_wallUUID_w1". Different walls of the
 * same user never share an entry.
 */
private fun computeKey(userID: Int, wallUUID: String): String {
	return "wcf_for_userID_${userID}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveWallClimbFilter(
	sharedPreferences: SharedPreferences,
	userID: Int,
	wallUUID: String,
	filter: ClimbFilter) {

	val key = computeKey(userID, wallUUID)

	val value = filter.toData().toString()

	val editor = sharedPreferences.edit()
	editor.putString(key, value)
	editor.commit()
}

fun sharedPreferencesReadWallClimbFilter(
	sharedPreferences: SharedPreferences,
	userID: Int,
	wallUUID: String
): ClimbFilter? {
	val key = computeKey(userID, wallUUID)

	val jsonString = sharedPreferences.getString(key, null) ?: return null

	val jsonObject = JSONObject(jsonString)

	return climbFilterFromJSON(jsonObject)
}
