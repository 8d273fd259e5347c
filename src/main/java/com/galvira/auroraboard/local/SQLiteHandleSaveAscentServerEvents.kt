/*
 * Splits a batch of server events into ascent objects from ascent_saved events and stat objects
 * from climb_stat_saved events, then passes ascents to sqliteSaveAscents2 and stats to
 * sqliteSaveClimbStats2, in that order.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray

internal fun sqliteHandleSaveAscentServerEvents(sqliteDatabase: SQLiteDatabase, events: JSONArray) {
    if (events.length() < 1) {
        return
    }

    val ascents = JSONArray()
    val climbStats = JSONArray()

    for (i in 0 until events.length()) {
        val serverEvent = events.getJSONObject(i)

        // Events with no _type, an unhandled type, or no payload key are dropped; either list may
        // end up empty and is still passed on.
        if (!serverEvent.has("_type")) {
            continue
        }

        when (serverEvent.getString("_type")) {
            "ascent_saved" -> {
                if (!serverEvent.has("ascent")) {
                    continue
                }

                ascents.put(serverEvent.getJSONObject("ascent"))
            }
            "climb_stat_saved" -> {
                if (!serverEvent.has("climb_stat")) {
                    continue
                }

                climbStats.put(serverEvent.getJSONObject("climb_stat"))
            }
        }
    }

    sqliteSaveAscents2(sqliteDatabase, ascents)
    sqliteSaveClimbStats2(sqliteDatabase, climbStats)
}
