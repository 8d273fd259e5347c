/*
 * Restores the session that sharedPreferencesSaveSession stores under "session" as a JSON object
 * with "token" and "user_id".
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.Session
import org.json.JSONObject

fun sharedPreferencesReadSession(sharedPreferences: SharedPreferences): Session? {
	val key = "session"

	val jsonString = sharedPreferences.getString(key, null)

	if (jsonString != null) {
		val jsonObject = JSONObject(jsonString)

		val token = if (jsonObject.has("token")) jsonObject.getString("token") else null
		val userId = if (jsonObject.has("user_id")) jsonObject.getInt("user_id") else null

		// Both fields must be present. If either is missing, sharedPreferencesDeleteSession is
		// called and null is returned, as when nothing was saved.
		if (token != null && userId != null) {
			return Session(token, userId)
		} else {
			sharedPreferencesDeleteSession(sharedPreferences)
		}
	}

	return null
}
