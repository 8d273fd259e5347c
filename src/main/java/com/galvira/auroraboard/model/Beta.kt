/*
 * Builds beta data from server JSON: single links, the climb or user they belong to, and groupings
 * of one climb or one user with its links. Each parser first checks its required keys and returns
 * null if any is absent. climbBetaFromJSONData and userBetaFromJSONData call the smaller parsers.
 * They return null when the nested climb or user fails, but only leave out a link that fails.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

fun betaLinkFromJSONData(data: JSONObject): BetaLink? {
    // All four keys must be present or the link is rejected, because the getters below throw on a
    // missing key.
    if (!data.has("climb_uuid") || !data.has("link") || !data.has("is_listed") || !data.has("created_at")) {
        return null
    }

    val climbUUID = data.getString("climb_uuid")
    var climbName: String? = null
    if (data.has("climb_name")) {
        climbName = data.getString("climb_name")
    }
    val link = data.getString("link")
    var angle: Int? = null
    if (data.has("angle") && !data.isNull("angle")) {
        angle = data.getInt("angle")
    }
    var thumbnail: String? = null
    if (data.has("thumbnail")) {
        thumbnail = data.getString("thumbnail")
    }
    val isListed = data.getBoolean("is_listed")
    val createdAt = data.getString("created_at")

    return BetaLink(climbUUID, link, thumbnail, isListed, createdAt)
}

fun betaClimbFromJSONData(data: JSONObject): BetaClimb? {
    if (!data.has("uuid") || !data.has("name")) {
        return null
    }

    val uuid = data.getString("uuid")
    val name = data.getString("name")

    return BetaClimb(uuid, name)
}

fun climbBetaFromJSONData(data: JSONObject): ClimbBeta? {
    if (!data.has("climb") || !data.has("links")) {
        return null
    }

    // A bad nested climb fails the whole result, unlike a bad link, which is only skipped.
    val climb = betaClimbFromJSONData(data.getJSONObject("climb")) ?: return null

    val betaLinks = mutableListOf<BetaLink>()
    val linksArray = data.getJSONArray("links")

    for (index in 0 until linksArray.length()) {
        val betaLinkData = linksArray.getJSONObject(index)
        // Links missing a required key are dropped, so the list can be shorter than the array.
        val betaLink = betaLinkFromJSONData(betaLinkData) ?: continue
        betaLinks.add(betaLink)
    }

    return ClimbBeta(climb, betaLinks)
}

fun betaUserFromJSONData(data: JSONObject): BetaUser? {
    if (!data.has("id") || !data.has("username")) {
        return null
    }

    val id = data.getInt("id")
    val username = data.getString("username")
    // A missing is_verified is treated as false rather than failing the user.
    val isVerified = if (data.has("is_verified")) data.getBoolean("is_verified") else false

    return BetaUser(id, username, isVerified)
}

fun userBetaFromJSONData(data: JSONObject): UserBeta? {
    if (!data.has("user") || !data.has("links")) {
        return null
    }

    // A bad nested user fails the whole result, just as a bad climb does above.
    val user = betaUserFromJSONData(data.getJSONObject("user")) ?: return null

    val betaLinks = mutableListOf<BetaLink>()
    val linksArray = data.getJSONArray("links")

    for (index in 0 until linksArray.length()) {
        val betaLinkData = linksArray.getJSONObject(index)
        // As in climbBetaFromJSONData, an incomplete link is skipped without failing the others.
        val betaLink = betaLinkFromJSONData(betaLinkData) ?: continue
        betaLinks.add(betaLink)
    }

    return UserBeta(user, betaLinks)
}
