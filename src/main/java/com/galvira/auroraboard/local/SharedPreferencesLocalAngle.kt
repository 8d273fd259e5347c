/*
 * Persists an integer angle for each user and wall and reads it back as a nullable Int. Every save
 * and read is logged under the "<AuroraBoard>" tag.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey(userId: Int, wallUUID: String): String {
	return "localAngle_for_userId_${userId}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveLocalAngle(
	sharedPreferences: SharedPreferences,
	angle: Int,
	userId: Int,
	wallUUID: String) {

	val tag = "<AuroraBoard>"
	Log.d(tag, "<sharedPreferencesSaveLocalAngle> angle: $angle, userId: $userId, wallUUID: $wallUUID")

	val key = computeKey(userId, wallUUID)

	val editor = sharedPreferences.edit()
	editor.putInt(key, angle)
	editor.commit()
}

fun sharedPreferencesReadLocalAngle(
	sharedPreferences: SharedPreferences,
	userId: Int,
	wallUUID: String
): Int? {

	val key = computeKey(userId, wallUUID)

	var angle: Int? = null

	// The contains() check makes an absent key yield null rather than the getInt default. A stored
	// value equal to -123_456_789 is also reported as null, because it cannot be told apart from
	// that default.
	if (sharedPreferences.contains(key)) {
		val tmpAngle = sharedPreferences.getInt(key, -123_456_789)

		if (tmpAngle != -123_456_789) angle = tmpAngle
	}

	val tag = "<AuroraBoard>"
	Log.d(tag, "<sharedPreferencesReadLocalAngle> angle: $angle, userId: $userId, wallUUID: $wallUUID")

	return angle
}
