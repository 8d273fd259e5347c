/*
 * Keeps a per-user "more" string in SharedPreferences that can be saved, read or cleared.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun computeKey(userID: Int) = "last_viewed_more_for_user_id_" + userID

/**
 * Clearing removes the key rather than storing an empty string, so a later read returns null.
 */
fun sharedPreferencesClearLastViewedMore(sharedPreferences: SharedPreferences, userID: Int) {
	val key = computeKey(userID)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.remove(key)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesSaveLastViewedMore(sharedPreferences: SharedPreferences, userID: Int, more: String) {
	val key = computeKey(userID)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putString(key, more)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadLastViewedMore(sharedPreferences: SharedPreferences, userID: Int): String? {
	// Returns null both after a clear and when no value was ever saved.
	return sharedPreferences.getString(computeKey(userID), null)
}
