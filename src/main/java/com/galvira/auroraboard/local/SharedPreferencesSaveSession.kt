/*
 * Writes the session token and user id as one JSON string under "session", the format that
 * sharedPreferencesReadSession parses back.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.Session
import org.json.JSONObject

fun sharedPreferencesSaveSession(sharedPreferences: SharedPreferences, session: Session) {
	val key = "session"

	val rootObject = JSONObject()
	rootObject.put("token", session.token)
	rootObject.put("user_id", session.userId)

	val value = rootObject.toString()

	// key = session
	// value = {"token":"<token>","user_id":<user_id>}

	val editor = sharedPreferences.edit()
	editor.putString(key, value)
	// commit() writes synchronously before the function returns.
	editor.commit()
}
