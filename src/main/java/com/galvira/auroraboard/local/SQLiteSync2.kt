/*
 * Copies one sync payload into the local SQLite database, one section at a time. For each known
 * key present in the payload, it takes that array and rewraps it with sectionOf so the sync
 * reply's own parsers turn it into typed records, then passes them to the matching save function.
 * The climb_stats, bids, ascents, circuits and events sections skip that step and go to their save
 * functions as raw JSON arrays. Keys missing from the payload are skipped, and keys not listed
 * here are ignored. Sections are saved in the fixed order written below.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.remote.CentralServerSyncResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The section parsed by the sync reply's own parsers, as if the server had sent it under "PUT".
 */
private fun sectionOf(key: String, jsonArray: JSONArray) =
	CentralServerSyncResponseBody(JSONObject().put("PUT", JSONObject().put(key, jsonArray)).toString())

/******************************************************************************************************************************
SQLiteSync2

Insert sync data into the database using functions like sqliteSaveProducts, etc.
******************************************************************************************************************************/
fun sqliteSync2(sqliteDatabase: SQLiteDatabase, sync2Data: JSONObject) {
	Log.d("<AuroraBoard>", "<sqliteSync2> BEGIN")
	// The has check keeps getJSONArray from throwing for a missing key, but a present key whose
	// value is not an array still throws JSONException and stops the remaining sections.
	if (sync2Data.has("products")) {
		val jsonArray = sync2Data.getJSONArray("products")
		// For example, {"products":[p1]} becomes the reply text {"PUT":{"products":[p1]}}, and its
		// products parser yields the typed list for p1.
		sqliteSaveProducts(sqliteDatabase, sectionOf("products", jsonArray).products)
	}
	if (sync2Data.has("holes")) {
		val jsonArray = sync2Data.getJSONArray("holes")
		sqliteSaveHoles(sqliteDatabase, sectionOf("holes", jsonArray).holes)
	}
	if (sync2Data.has("products_angles")) {
		val jsonArray = sync2Data.getJSONArray("products_angles")
		sqliteSaveProductAngles(sqliteDatabase, sectionOf("products_angles", jsonArray).productAngles)
	}
	if (sync2Data.has("placement_roles")) {
		val jsonArray = sync2Data.getJSONArray("placement_roles")
		sqliteSavePlacementRoles(sqliteDatabase, sectionOf("placement_roles", jsonArray).placementRoles)
	}
	if (sync2Data.has("product_sizes")) {
		val jsonArray = sync2Data.getJSONArray("product_sizes")
		sqliteSaveProductSizes(sqliteDatabase, sectionOf("product_sizes", jsonArray).productSizes)
	}
	if (sync2Data.has("leds")) {
		val jsonArray = sync2Data.getJSONArray("leds")
		sqliteSaveLeds(sqliteDatabase, sectionOf("leds", jsonArray).leds)
	}
	if (sync2Data.has("layouts")) {
		val jsonArray = sync2Data.getJSONArray("layouts")
		sqliteSaveLayouts(sqliteDatabase, sectionOf("layouts", jsonArray).layouts)
	}
	if (sync2Data.has("sets")) {
		val jsonArray = sync2Data.getJSONArray("sets")
		sqliteSaveHoldSets(sqliteDatabase, sectionOf("sets", jsonArray).holdSets)
	}
	if (sync2Data.has("product_sizes_layouts_sets")) {
		val jsonArray = sync2Data.getJSONArray("product_sizes_layouts_sets")
		sqliteSaveProductSizeLayoutHoldSets(sqliteDatabase, sectionOf("product_sizes_layouts_sets", jsonArray).productSizeLayoutHoldSets)
	}
	if (sync2Data.has("placements")) {
		val jsonArray = sync2Data.getJSONArray("placements")
		sqliteSavePlacements(sqliteDatabase, sectionOf("placements", jsonArray).placements)
	}
	if (sync2Data.has("attempts")) {
		val jsonArray = sync2Data.getJSONArray("attempts")
		sqliteSaveAttempts(sqliteDatabase, sectionOf("attempts", jsonArray).attempts)
	}
	if (sync2Data.has("kits")) {
		val jsonArray = sync2Data.getJSONArray("kits")
		sqliteSaveKits(sqliteDatabase, sectionOf("kits", jsonArray).kits)
	}
	if (sync2Data.has("users")) {
		val jsonArray = sync2Data.getJSONArray("users")
		sqliteSaveUsers(sqliteDatabase, sectionOf("users", jsonArray).users)
	}
	if (sync2Data.has("climbs")) {
		val jsonArray = sync2Data.getJSONArray("climbs")
		// The count is taken from the raw array before parsing, so it shows what the server sent,
		// not what was saved.
		Log.d("<AuroraBoard>", "<sqliteSync2> There are " + jsonArray.length() + " non-draft climbs in the server response.")
		sqliteSaveClimbs(sqliteDatabase, sectionOf("climbs", jsonArray).climbs)
	}
	if (sync2Data.has("draft_climbs")) {
		val jsonArray = sync2Data.getJSONArray("draft_climbs")
		Log.d("<AuroraBoard>", "<sqliteSync2> There are " + jsonArray.length() + " draft climbs in the server response.")
		// Draft climbs are wrapped under the "climbs" key, not "draft_climbs", so the same climbs
		// parser and sqliteSaveClimbs handle both kinds.
		sqliteSaveClimbs(sqliteDatabase, sectionOf("climbs", jsonArray).climbs)
	}
	if (sync2Data.has("climb_stats")) {
		val jsonArray = sync2Data.getJSONArray("climb_stats")
		Log.d("<AuroraBoard>", "<sqliteSync2> There are " + jsonArray.length() + " climb stats in the server response.")
		// Climb stats are passed as the raw JSONArray, so their parsing happens inside
		// sqliteSaveClimbStats2 and not in the reply parsers.
		sqliteSaveClimbStats2(sqliteDatabase, jsonArray)
	}
	if (sync2Data.has("beta_links")) {
		val jsonArray = sync2Data.getJSONArray("beta_links")
		sqliteSaveBetaLinks(sqliteDatabase, sectionOf("beta_links", jsonArray).betaLinks)
	}
	if (sync2Data.has("bids")) {
		val jsonArray = sync2Data.getJSONArray("bids")
		sqliteSaveBids(sqliteDatabase, jsonArray)
	}
	if (sync2Data.has("ascents")) {
		val jsonArray = sync2Data.getJSONArray("ascents")
		sqliteSaveAscents2(sqliteDatabase, jsonArray)
	}
	if (sync2Data.has("circuits")) {
		val jsonArray = sync2Data.getJSONArray("circuits")
		sqliteSaveCircuits(sqliteDatabase, jsonArray)
	}
	if (sync2Data.has("walls")) {
		val jsonArray = sync2Data.getJSONArray("walls")
		sqliteSaveWalls(sqliteDatabase, sectionOf("walls", jsonArray).walls)
	}
	if (sync2Data.has("tags")) {
		val jsonArray = sync2Data.getJSONArray("tags")
		sqliteSaveTags(sqliteDatabase, sectionOf("tags", jsonArray).tags)
	}
	if (sync2Data.has("events")) {
		val jsonArray = sync2Data.getJSONArray("events")
		sqliteSaveEvents(sqliteDatabase, jsonArray)
	}
	if (sync2Data.has("shared_syncs")) {
		val jsonArray = sync2Data.getJSONArray("shared_syncs")
		// The shared_syncs and user_syncs sections come last in this order.
		sqliteSaveSharedSyncs(sqliteDatabase, sectionOf("shared_syncs", jsonArray).sharedSyncs)
	}
	if (sync2Data.has("user_syncs")) {
		val jsonArray = sync2Data.getJSONArray("user_syncs")
		sqliteSaveUserSyncs(sqliteDatabase, sectionOf("user_syncs", jsonArray).userSyncs)
	}
	// END is logged only when every present section was saved without throwing.
	Log.d("<AuroraBoard>", "<sqliteSync2> END")
}
