/*
 * Keeps a most-recent-first list of walls for each user as a single JSON array string. Saving puts
 * the given wall first, then copies the earlier entries behind it, dropping repeats by "uuid" and
 * capping the list at 100. Reading turns each array element back into a Wall. Both paths go
 * through sharedPreferencesReadData, which yields an empty array when nothing is stored.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.jsonDataFromWall
import com.galvira.auroraboard.model.wallFromJSONData
import org.json.JSONArray

private fun computeKey(userId: Int): String {
	return "recent_walls_for_user_id_$userId"
}

private fun sharedPreferencesReadData(sharedPreferences: SharedPreferences, key: String): JSONArray {
	val jsonString = sharedPreferences.getString(key, null)

	return if (jsonString != null) {
		JSONArray(jsonString)
	} else {
		JSONArray()
	}
}

fun sharedPreferencesReadRecentlyUsedWalls(sharedPreferences: SharedPreferences, userId: Int): List<Wall> {
	val tag = "<AuroraBoard>"
	Log.d(tag, "<sharedPreferencesReadRecentlyUsedWalls> BEGIN")

	val key = computeKey(userId)

	val jsonArray = sharedPreferencesReadData(sharedPreferences, key)

	val walls = mutableListOf<Wall>()

	// Elements that wallFromJSONData cannot turn into a Wall are skipped, so the returned list can
	// be shorter than the stored array.
	for (i in 0 until jsonArray.length()) {
		val jsonObject = jsonArray.getJSONObject(i)
		val wall = wallFromJSONData(jsonObject) ?: continue
		walls.add(wall)
	}

	Log.d(tag, "<sharedPreferencesReadRecentlyUsedWalls> END walls.count = ${walls.size}")
	return walls
}

fun sharedPreferencesCacheRecentlyUsedWall(sharedPreferences: SharedPreferences, wall: Wall, userId: Int) {
	val tag = "<AuroraBoard>"
	Log.d(tag, "<sharedPreferencesCacheRecentlyUsedWall> BEGIN")

	val key = computeKey(userId)

	// Holds the UUIDs already placed in wallJSONArray. It is seeded with the new wall's UUID so
	// that the wall's older stored copy is not appended again.
	val walls = mutableSetOf<String>()
	val wallJSONArray = JSONArray()

	run {
		val wallJSONObject = jsonDataFromWall(wall)
		wallJSONArray.put(wallJSONObject)
		walls.add(wall.uuid)
	}

	// Append previously cached walls after the new one, skipping duplicates, up to 100 entries
	val existingWallJSONArray = sharedPreferencesReadData(sharedPreferences, key)

	for (i in 0 until existingWallJSONArray.length()) {
		val wallJSONObject = existingWallJSONArray.getJSONObject(i)

		// Stored entries without a "uuid" field are left out of the rewritten array.
		if (wallJSONObject.has("uuid")) {
			val uuid = wallJSONObject.getString("uuid")

			if (!walls.contains(uuid)) {
				wallJSONArray.put(wallJSONObject)
				walls.add(uuid)
			}
		}

		// Example: new wall A with stored [B, A, C] gives [A, B, C]. With 150 distinct stored
		// walls, A plus the first 99 of them are kept and the rest are discarded.
		if (wallJSONArray.length() > 99) break
	}

	Log.d(tag, "<sharedPreferencesCacheRecentlyUsedWall> Will cache ${wallJSONArray.length()} walls.")

	val jsonString = wallJSONArray.toString()

	val editor = sharedPreferences.edit()
	editor.putString(key, jsonString)
	editor.commit()

	Log.d(tag, "<sharedPreferencesCacheRecentlyUsedWall> END")
}
