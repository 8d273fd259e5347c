/*
 * Keeps the selected boards tab key per user id in SharedPreferences and logs both saves and
 * reads.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

/**
 * For example, user id 12 maps to "boards_selected_tab_key_for_user_id_12".
 */
private fun computeKey(userId: Int) = "boards_selected_tab_key_for_user_id_" + userId

fun sharedPreferencesSaveBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int, key: String) {
	Log.d("<AuroraBoard>", "<sharedPreferencesSaveBoardsSelectedTabKey>" + userId + " " + key)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putString(computeKey(userId), key)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadBoardsSelectedTabKey(sharedPreferences: SharedPreferences, userId: Int): String? {
	val retval = sharedPreferences.getString(computeKey(userId), null)
	Log.d("<AuroraBoard>", "<sharedPreferencesReadBoardsSelectedTabKey>" + userId + " " + retval)
	// Returns null when nothing has been saved for this user.
	return retval
}
