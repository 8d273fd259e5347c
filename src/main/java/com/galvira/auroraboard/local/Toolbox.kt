/*
 * Keeps two toolbox settings: a positive frames pace for each user and climb, which can also be
 * deleted, and a per-user ToolboxUnits choice stored as its enum ordinal. Each function builds its
 * key inline, so the save, read and delete keys must be kept identical by hand.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import com.galvira.auroraboard.view.ToolboxUnits

fun sharedPreferencesSaveFramesPace(
	sharedPreferences: SharedPreferences,
	framesPace: Int,
	userId: Int,
	climbUUID: String) {

	// Zero or negative paces are ignored and any earlier value stays in place. This is why the
	// reader's 0 default can only mean that nothing was saved.
	if (framesPace <= 0) return

	val key = "frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID"

	val editor = sharedPreferences.edit()
	editor.putInt(key, framesPace)
	editor.commit()
}

fun sharedPreferencesReadFramesPace(
	sharedPreferences: SharedPreferences,
	userId: Int,
	climbUUID: String
): Int? {

	val key = "frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID"

	val value = sharedPreferences.getInt(key, 0)

	// A missing key reads as 0, so null is returned.
	if (value > 0) return value

	return null
}

fun sharedPreferencesDeleteFramesPace(
	sharedPreferences: SharedPreferences,
	userId: Int,
	climbUUID: String
  ) {

	val key = "frames_pace_for_user_id_${userId}_climb_uuid_$climbUUID"

	val editor = sharedPreferences.edit()
	editor.remove(key)
	editor.commit()
}

fun sharedPreferencesSaveToolboxUnits(
	sharedPreferences: SharedPreferences,
	userId: Int,
	toolboxUnits: ToolboxUnits) {

	val key = "toolbox_units_for_user_id_${userId}"

	// Because the ordinal is stored, reordering or inserting ToolboxUnits constants changes what
	// previously saved values read back as.
	val value = toolboxUnits.ordinal

	val editor = sharedPreferences.edit()
	editor.putInt(key, value)
	editor.commit()
}

fun sharedPreferencesReadToolboxUnits(
	sharedPreferences: SharedPreferences,
	userId: Int
): ToolboxUnits? {

	val key = "toolbox_units_for_user_id_${userId}"

	// A missing key reads as -1, out of range, so null comes back when nothing was saved.
	val value = sharedPreferences.getInt(key, -1)

	val array = ToolboxUnits.values()
	if (value >= 0 && value < array.size) return array[value]

	return null
}
