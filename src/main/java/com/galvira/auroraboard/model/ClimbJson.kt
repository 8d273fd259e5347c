/*
 * Turns one climb JSON object into a Climb, expanding each placement entry into one ClimbPlacement
 * per frame it names. Every top-level field except placements is required, and a missing one makes
 * its getter throw JSONException.
 */
@file:JvmName("ClimbKt")

package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

fun climbFromJSONData(data: JSONObject): Climb {
    val uuid = data.getString("uuid")

    val placements: MutableSet<ClimbPlacement> = mutableSetOf()
    if (data.has("placements")) {
        val placementsArray: JSONArray = data.getJSONArray("placements")
        val lastPlacementIndex = placementsArray.length() - 1

        if (lastPlacementIndex >= 0) {
            for (i in 0..lastPlacementIndex) {
                val placementObj: JSONObject = placementsArray.getJSONObject(i)
                val placementId = placementObj.getInt("placement_id")
                val roleId = placementObj.getInt("role_id")

                val frames: MutableList<Int> = mutableListOf()
                // Frames come from a comma-separated frames string, else a single frame int, else
                // default to frame 0; "1,3" yields two placements with frames 1 and 3.
                if (placementObj.has("frames")) {
                    val framesString: String = placementObj.getString("frames")
                    val framesStringArray = framesString.split(",")
                    for (frameString in framesStringArray) {
                        // toInt throws NumberFormatException on a blank or non-numeric piece, such
                        // as from "1,,2" or "1, 2".
                        val frame = frameString.toInt()
                        frames.add(frame)
                    }
                } else if (placementObj.has("frame")) {
                    val frame = placementObj.getInt("frame")
                    frames.add(frame)
                } else {
                    frames.add(0)
                }

                // ClimbPlacement does not override equality, so repeated frames still add separate
                // objects to the set.
                for (frame in frames) {
                    val placement = ClimbPlacement(uuid, placementId, frame, roleId)
                    placements.add(placement)
                }
            }
        }
    }

    return Climb(
        uuid = uuid,
        layoutId = data.getInt("layout_id"),
        setterId = data.getInt("setter_id"),
        setterUsername = data.getString("setter_username"),
        name = data.getString("name"),
        description = data.getString("description"),
        hsm = data.getInt("hsm"),
        edgeLeft = data.getInt("edge_left"),
        edgeRight = data.getInt("edge_right"),
        edgeBottom = data.getInt("edge_bottom"),
        edgeTop = data.getInt("edge_top"),
        framesCount = data.getInt("frames_count"),
        framesPace = data.getInt("frames_pace"),
        placements = placements,
        isDraft = data.getBoolean("is_draft"),
        isListed = data.getBoolean("is_listed"),
        createdAt = data.getString("created_at")
    )
}
