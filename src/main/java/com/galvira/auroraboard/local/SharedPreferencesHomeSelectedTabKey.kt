/*
 * Saves, reads and deletes the selected home tab key per user id in SharedPreferences, logging
 * saves and reads.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

/**
 * Private top-level functions are visible only inside their own file, so this computeKey does not
 * clash with the same-named ones in the other preference files.
 */
private fun computeKey(userId: Int) = "home_selected_tab_key_for_user_id_" + userId

fun sharedPreferencesSaveHomeSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int, key: String) {
	Log.d("<AuroraBoard>", "<sharedPreferencesSaveHomeSelectedTabKey>" + userId + " " + key)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putString(computeKey(userId), key)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadHomeSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int): String? {
	val retval = sharedPreferences.getString(computeKey(userId), null)
	Log.d("<AuroraBoard>", "<sharedPreferencesReadHomeSelectedTabKey>" + userId + " " + retval)
	return retval
}

/**
 * Removing the key makes later reads return null, the same as a user who never saved a tab.
 */
fun sharedPreferencesDeleteHomeSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int) {
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.remove(computeKey(userId))
	sharedPreferencesEditor.commit()
}
