/*
 * Sorts a batch of server events by type, collecting uuids from ascent_delisted events and stat
 * objects from climb_stat_saved events, then deletes those ascents before handing the stats to
 * sqliteSaveClimbStats2.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleDelistAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    // An empty batch returns before any list is built or any database call is made.
    if (events.length() < 1) {
        return
    }

    val ascentUUIDs = mutableListOf<String>()
    val climbStats = JSONArray()

    for (i in 0 until events.length()) {
        val serverEvent = events.getJSONObject(i)

        // Events with no type, an unhandled type, or no payload key are skipped silently.
        if (!serverEvent.has("_type")) {
            continue
        }

        when (serverEvent.getString("_type")) {
            "ascent_delisted" -> {
                if (!serverEvent.has("ascent_uuid")) {
                    continue
                }

                ascentUUIDs.add(serverEvent.getString("ascent_uuid"))
            }
            "climb_stat_saved" -> {
                if (!serverEvent.has("climb_stat")) {
                    continue
                }

                climbStats.put(serverEvent.getJSONObject("climb_stat"))
            }
        }
    }

    sqliteDeleteAscents(sqliteDatabase, ascentUUIDs)
    sqliteSaveClimbStats2(sqliteDatabase, climbStats)
}
