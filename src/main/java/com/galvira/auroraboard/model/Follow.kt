/*
 * Models a follow link between a followee ID and a follower ID, and builds it from JSON by turning
 * the state text into the State enum through followStateFromString.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class Follow(val uuid: String, val state: State, val followeeID: Int, val followerID: Int) {
    enum class State {
        NONE,
        PENDING,
        ACCEPTED,
        DECLINED,
        BLOCKED,
        UNFOLLOWED
    }
    
    /**
     * Lets callers pass the raw state text; any text the mapping does not know becomes NONE.
     */
    constructor(uuid: String, state: String, followeeID: Int, followerID: Int) : this(
        uuid, followStateFromString(state), followeeID, followerID)
}

fun followStateFromString(state: String): Follow.State {
    // Matching is exact and case-sensitive, so "Accepted" maps to NONE.
    return when (state) {
        "accepted" -> Follow.State.ACCEPTED
        "pending" -> Follow.State.PENDING
        "blocked" -> Follow.State.BLOCKED
        "declined" -> Follow.State.DECLINED
        "unfollowed" -> Follow.State.UNFOLLOWED
        else -> Follow.State.NONE
    }
}

fun followFromJSONData(data: JSONObject): Follow? {
    // If any of the four keys is missing, the function returns null instead of a partial Follow.
    val uuid = if (data.has("uuid")) data.getString("uuid") else return null
    val state = if (data.has("state")) data.getString("state") else return null
    val followeeID = if (data.has("followee_id")) data.getInt("followee_id") else return null
    val followerID = if (data.has("follower_id")) data.getInt("follower_id") else return null
    
    return Follow(uuid, state, followeeID, followerID)
}
