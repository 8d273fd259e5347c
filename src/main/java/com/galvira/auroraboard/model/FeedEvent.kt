/*
 * Parses feed and logbook arrays and a notifications filter from JSON. feedEventsFromJSONData
 * sends each object to the ascent, like, profile or climb parser based on its _type field, and it
 * keeps non-null results in input order. The ascent and like parsers also return null when their
 * nested climb or user fails to parse.
 */
package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each feed item exposes an optional creation timestamp string.
 */
interface FeedEvent {
    val createdAt: String?
}

/**
 * Returns null as soon as uuid, angle, quality, difficulty, attempt_id, created_at, climb or user
 * is absent.
 */
fun feedAscentFromJSONData(data: JSONObject): FeedAscent? {    
    val uuid = if (data.has("uuid")) data.getString("uuid") else return null
    val angle = if (data.has("angle")) data.getInt("angle") else return null
    val quality = if (data.has("quality")) data.getInt("quality") else return null
    val difficulty = if (data.has("difficulty")) data.getInt("difficulty") else return null
    // Optional: an absent is_mirror means false.
    val isMirror = if (data.has("is_mirror")) data.getBoolean("is_mirror") else false
    val attemptID = if (data.has("attempt_id")) data.getInt("attempt_id") else return null
    // Optional: an absent comment yields an empty string.
    val comment = if (data.has("comment")) data.getString("comment") else ""
    val createdAt = if (data.has("created_at")) data.getString("created_at") else return null
    val climb = if (data.has("climb")) exploreClimbResultFromJSONData(data.getJSONObject("climb")) else return null
    val user = if (data.has("user")) profileFromJSONData(data.getJSONObject("user")) else return null
    // Nested parses can yield null even when their keys exist, and this check lets both values
    // pass to the constructor as non-null.
    if (climb == null || user == null) return null
    
    return FeedAscent(uuid, angle, quality, difficulty, isMirror, attemptID, comment, createdAt, climb, user)
}

/**
 * Requires uuid, created_at, climb and user, and none of them is optional.
 */
fun feedLikeFromJSONData(data: JSONObject): FeedLike? {
    val likeUUID = if (data.has("uuid")) data.getString("uuid") else return null
    val createdAt = if (data.has("created_at")) data.getString("created_at") else return null
    val climb = if (data.has("climb")) exploreClimbResultFromJSONData(data.getJSONObject("climb")) else return null
    val user = if (data.has("user")) profileFromJSONData(data.getJSONObject("user")) else return null
    if (climb == null || user == null) return null
    
    return FeedLike(likeUUID, createdAt, climb, user)
}

fun feedEventsFromJSONData(data: JSONArray): MutableList<FeedEvent> {
    val events = mutableListOf<FeedEvent>()
    // For an empty array the range 0..-1 is empty, so an empty list is returned.
    for (i in 0..data.length()-1) {
        val eventData = data.getJSONObject(i)
        // Objects that lack _type, or whose type matches no branch below, are skipped silently.
        if (eventData.has("_type")) {
            when (eventData.getString("_type")) {
                "ascent" -> {
                    val ascent = feedAscentFromJSONData(eventData)
                    if (ascent != null) events.add(ascent)
                }
                "like" -> {
                    val like = feedLikeFromJSONData(eventData)
                    if (like != null) events.add(like)
                }
                "user" -> {
                    val user = profileFromJSONData(eventData)
                    if (user != null) events.add(user)
                }
                "climb" -> {
                    val climb = exploreClimbResultFromJSONData(eventData)
                    if (climb != null) events.add(climb)
                }
            }
        }
    }
    
    return events
}

/**
 * A missing before gives null, a missing types gives an empty set, and duplicate types collapse
 * through toSet.
 */
fun notificationsFilterFromJSON(data: JSONObject): NotificationsFilter {
    val before = if (data.has("before")) data.getString("before") else null
    val types = if (data.has("types")) jsonArrayToListOfString(data.getJSONArray("types")).toSet() else setOf()
    
    return NotificationsFilter(before, types)
}

/**
 * Logbook items are feed events of the user's own: each carries its _type like the feed does.
 */
fun logbookItemsFromJSONData(data: JSONArray): List<FeedEvent> {
    // The same skipping and ordering rules as the feed apply here.
    return feedEventsFromJSONData(data)
}
