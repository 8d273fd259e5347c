/*
 * Stores and reads one ascent UUID string for each pair of session user and logbook user, so each
 * viewer keeps a separate last-viewed ascent for every logbook they open.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

/**
 * Example key for session user 7 and logbook user 12: "lva_session_user_id_7_logbook_user_id_12".
 */
private fun computeKey(sessionUserId: Int, logbookUserId: Int): String {
	return "lva_session_user_id_${sessionUserId}_logbook_user_id_${logbookUserId}"
}

fun sharedPreferencesSaveLastViewedAscentUUID(
	sharedPreferences: SharedPreferences,
	sessionUserId: Int,
	logbookUserId: Int,
	ascentUUID: String) {

	val key = computeKey(sessionUserId, logbookUserId)

	val editor = sharedPreferences.edit()
	editor.putString(key, ascentUUID)
	editor.commit()
}

fun sharedPreferencesReadLastViewedAscentUUID(
	sharedPreferences: SharedPreferences,
	sessionUserId: Int,
	logbookUserId: Int): String? {

	val key = computeKey(sessionUserId, logbookUserId)

	return sharedPreferences.getString(key, null)
}
