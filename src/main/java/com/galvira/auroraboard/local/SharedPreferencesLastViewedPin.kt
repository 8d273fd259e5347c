/*
 * Keeps the last viewed Pin per user id in SharedPreferences as JSON text from pin.toData(), and
 * rebuilds it with pinFromJSONData.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.model.Pin
import com.galvira.auroraboard.model.pinFromJSONData
import org.json.JSONObject

private fun computeKey(userId: Int) = "last_viewed_pin_for_user_id_" + userId

fun sharedPreferencesClearLastViewedPin(sharedPreferences: SharedPreferences, userId: Int) {
	val sharedPreferencesEditor = sharedPreferences.edit()
	sharedPreferencesEditor.remove(computeKey(userId))
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesSaveLastViewedPin(sharedPreferences: SharedPreferences, userId: Int, pin: Pin) {
	val sharedPreferencesEditor = sharedPreferences.edit()
	// Each save overwrites the previous pin for this user, so only the most recent one is kept.
	sharedPreferencesEditor.putString(computeKey(userId), pin.toData().toString())
	sharedPreferencesEditor.commit()
}

fun sharedPreferencesReadLastViewedPin(sharedPreferences: SharedPreferences, userId: Int): Pin? {
	val value = sharedPreferences.getString(computeKey(userId), null)
	if (value != null) {
		// JSONObject throws JSONException if the stored text is not valid JSON.
		return pinFromJSONData(JSONObject(value))
	}
	return null
}
