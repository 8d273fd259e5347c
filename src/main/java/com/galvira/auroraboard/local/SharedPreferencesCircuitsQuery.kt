/*
 * Keeps one circuits search string per user id in SharedPreferences.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

private fun key(userID: Int) = "circuits_query_for_user_id_" + userID

fun sharedPreferencesSaveCircuitsQuery(sharedPreferences: SharedPreferences, userID: Int, query: String) {
	val key = key(userID)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putString(key, query)
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadCircuitsQuery(sharedPreferences: SharedPreferences, userID: Int): String {
	val value = sharedPreferences.getString(key(userID), null)
	// A user with no saved query gets the empty string, so callers never receive null.
	if (value == null) {
        return ""
    } else {
        return value
    }
}
