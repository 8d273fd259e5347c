/*
 * Remembers the last viewed climb UUID for each user and wall. Saving null removes the entry, so
 * the reader then returns null, just as for a wall never visited.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun computeKey(userID: Int, wallUUID: String): String {
	return "lvwc_userID_${userID}_wallUUID_$wallUUID"
}

fun sharedPreferencesSaveLastViewedWallClimbUUID(
	sharedPreferences: SharedPreferences,
	userID: Int,
	wallUUID: String,
	climbUUID: String?) {

	val key = computeKey(userID, wallUUID)

	val editor = sharedPreferences.edit()
	if (climbUUID != null) {
		editor.putString(key, climbUUID)
	} else {
		editor.remove(key)
	}
	editor.commit()
}

fun sharedPreferencesReadLastViewedWallClimbUUID(
	sharedPreferences: SharedPreferences,
	userID: Int,
	wallUUID: String
): String? {

	val key = computeKey(userID, wallUUID)

	// Returns null when nothing was saved or the entry was removed.
	return sharedPreferences.getString(key, null)
}
