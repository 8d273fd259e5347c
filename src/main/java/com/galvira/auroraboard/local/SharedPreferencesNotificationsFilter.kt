/*
 * Saves a user's notifications filter as the JSON text of filter.toData() and rebuilds it with
 * notificationsFilterFromJSON, one entry per user id.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.notificationsFilterFromJSON
import org.json.JSONObject

private fun computeKey(userID: Int): String {
	return "notifications_filter_for_userID_$userID"
}

fun sharedPreferencesSaveNotificationsFilter(
	sharedPreferences: SharedPreferences,
	userID: Int,
	filter: NotificationsFilter) {

	val key = computeKey(userID)

	val value = filter.toData().toString()

	val editor = sharedPreferences.edit()
	editor.putString(key, value)
	editor.commit()
}

fun sharedPreferencesReadNotificationsFilter(
	sharedPreferences: SharedPreferences,
	userID: Int
): NotificationsFilter? {
	val key = computeKey(userID)

	// With no saved entry, this returns null before any JSON parsing. Otherwise the stored text
	// becomes a JSONObject, and notificationsFilterFromJSON's result is returned unchanged.
	val jsonString = sharedPreferences.getString(key, null) ?: return null

	val jsonObject = JSONObject(jsonString)

	return notificationsFilterFromJSON(jsonObject)
}
