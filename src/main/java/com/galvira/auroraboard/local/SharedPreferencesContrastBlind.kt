/*
 * Keeps a per-user contrast-blind flag in SharedPreferences.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun contrastBlindKey(userID: Int) = "contrast_blind_for_user_id_" + userID

fun sharedPreferencesSaveContrastBlind(sharedPreferences: SharedPreferences, userID: Int, contrastBlind: Boolean) {
	val key = contrastBlindKey(userID)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putBoolean(key, contrastBlind)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadContrastBlind(sharedPreferences: SharedPreferences, userID: Int): Boolean {
	// A user with no stored flag reads as false.
	return sharedPreferences.getBoolean(contrastBlindKey(userID), false)
}
