/*
 * Builds the JSON body of a sync request from shared and user sync markers, the session, and any
 * walls and wall expungements to upload. The text is produced only when toString is called. It
 * holds a "client" object of fixed flags, a "GET" object whose query names the tables to fetch
 * along with the sync markers, and a "PUT" object with walls and expungements. Empty sections are
 * left out. Each private helper turns one list into a JSON array.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.bizop.SyncRequestBody
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.jsonDataFromWall
import org.json.JSONArray
import org.json.JSONObject

/**
 * sharedSyncs must be non-null, while the other lists may be null and are then treated as empty.
 */
internal class CentralServerSyncRequestBody (
    private val sharedSyncs: List<SharedSync>,
    private val session: Session?,
    private val walls: List<Wall>?,
    private val wallExpungements: List<WallExpungement>?,
    private val userSyncs: List<UserSync>?
): SyncRequestBody {

    private fun sharedSyncsToJSONArray (): JSONArray {
        val array = JSONArray()
        for (sharedSync in sharedSyncs) {
            val subObject = JSONObject()
            subObject.put("table_name", sharedSync.tableName)
            // Each entry pairs a table name with the time it was last synchronized.
            subObject.put("last_synchronized_at", sharedSync.lastSynchronizedAt)
            array.put(subObject)
        }
        return array
    }

    private fun wallsToJSONArray (): JSONArray {
        val array = JSONArray()
        if (walls != null) {
            for (wall in walls) {
                // Wall serialization is delegated to jsonDataFromWall, so the fields sent for each
                // wall are set there.
                val subObject = jsonDataFromWall(wall)
                array.put(subObject)
            }
        }
        return array
    }

    private fun wallExpungementsToJSONArray (): JSONArray {
        val array = JSONArray()
        if (wallExpungements != null) {
            for (wallExpungement in wallExpungements) {
                val subObject = JSONObject()
                // Only the wall's UUID is sent for each expungement.
                subObject.put("wall_uuid", wallExpungement.wallUUID)
                array.put(subObject)
            }
        }
        return array
    }

    private fun userSyncsToJSONArray (): JSONArray {
        val array = JSONArray()
        if (userSyncs != null) {
            for (userSync in userSyncs) {
                val subObject = JSONObject()
                // Unlike shared sync entries, user sync entries also carry the user ID.
                subObject.put("user_id", userSync.userId)
                subObject.put("table_name", userSync.tableName)
                subObject.put("last_synchronized_at", userSync.lastSynchronizedAt)
                array.put(subObject)
            }
        }
        return array
    }

    override fun toString (): String {
        val topObject = JSONObject()
        val clientObject = JSONObject()
        // These fixed client flags are sent as 1 on every request, whether or not a session
        // exists.
        clientObject.put("enforces_product_passwords", 1)
        clientObject.put("enforces_layout_passwords", 1)
        clientObject.put("manages_power_responsibly", 1)
        topObject.put("client", clientObject)
        val queryObject = JSONObject()
        queryObject.put("include_multiframe_climbs", 1)
        queryObject.put("include_all_beta_links", 1)
        queryObject.put("include_null_climb_stats", 1)
        // These 17 base tables are requested on every sync, signed in or not.
        val tablesArray = JSONArray(listOf(
            "products",
            "product_sizes",
            "holes",
            "leds",
            "products_angles",
            "layouts",
            "product_sizes_layouts_sets",
            "placements",
            "holds",
            "shapes",
            "sets",
            "placement_roles",
            "climbs",
            "climb_stats",
            "beta_links",
            "attempts",
            "kits"
        ))
        // With a session, the user's ID goes into the query and 7 user tables are appended, so the
        // list grows from 17 to 24 names.
        if (session != null) {
            val userID = session.userId
            queryObject.put("user_id", userID)
            tablesArray.put("users")
            tablesArray.put("walls")
            tablesArray.put("wall_expungements")
            tablesArray.put("draft_climbs")
            tablesArray.put("ascents")
            tablesArray.put("tags")
            tablesArray.put("circuits")
        }
        if (tablesArray.length() > 0) {
            queryObject.put("tables", tablesArray)
        }
        // Each sync array is added only if it is non-empty; when both are empty, "syncs" is left
        // out of the query.
        val syncsSubobject = JSONObject()
        val sharedSyncsArray = sharedSyncsToJSONArray()
        if (sharedSyncsArray.length() > 0) {
            syncsSubobject.put("shared_syncs", sharedSyncsArray)
        }
        val userSyncsArray = userSyncsToJSONArray()
        if (userSyncsArray.length() > 0) {
            syncsSubobject.put("user_syncs", userSyncsArray)
        }
        if (syncsSubobject.length() > 0) {
            queryObject.put("syncs", syncsSubobject)
        }
        val getObject = JSONObject()
        if (queryObject.length() > 0) {
            getObject.put("query", queryObject)
        }
        if (getObject.length() > 0) {
            topObject.put("GET", getObject)
        }
        // A null list and an empty one give the same result. For example, walls null and
        // wallExpungements empty leave putObject empty, so no "PUT" key is sent.
        val putObject = JSONObject()
        val wallsArray = wallsToJSONArray()
        if (wallsArray.length() > 0) {
            putObject.put("walls", wallsArray)
        }
        val wallExpungementsArray = wallExpungementsToJSONArray()
        if (wallExpungementsArray.length() > 0) {
            putObject.put("wall_expungements", wallExpungementsArray)
        }
        if (putObject.length() > 0) {
            topObject.put("PUT", putObject)
        }
        return topObject.toString()
    }

}
