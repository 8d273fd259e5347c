/*
 * Stores one ascents filter per pair of session user and logbook user in SharedPreferences, as the
 * filter's JSON text, and reads it back through ascentsFilterFromJSON.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.AscentsFilter
import com.galvira.auroraboard.model.ascentsFilterFromJSON
import org.json.JSONObject

/**
 * For example, sessionUserID 3 and logbookUserID 7 give
 * "ascents_filter_for_sessionUserID_3_logbookUserID_7", so each viewer keeps a separate filter for
 * each logbook.
 */
private fun computeKey(sessionUserID: Int, logbookUserID: Int) =
		"ascents_filter_for_sessionUserID_" + sessionUserID + "_logbookUserID_" + logbookUserID

fun sharedPreferencesSaveAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int, filter: AscentsFilter) {
	val key = computeKey(sessionUserID, logbookUserID)
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.putString(key, filter.toData().toString())
	// commit writes synchronously, and its boolean result is ignored.
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadAscentsFilter(sharedPreferences: SharedPreferences, sessionUserID: Int, logbookUserID: Int): AscentsFilter? {
	val key = computeKey(sessionUserID, logbookUserID)
	val value = sharedPreferences.getString(key, null)
	if (value != null) {
		// JSONObject throws JSONException if the stored text is not valid JSON.
		return ascentsFilterFromJSON(JSONObject(value))
	}
	return null
}
