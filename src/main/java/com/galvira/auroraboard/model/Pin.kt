package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A gym on the map: the gym's user id and where it is.
 */
class Pin(val userID: Int, val latitude: Double, val longitude: Double) {
    fun toData(): JSONObject {
        val data = JSONObject()
        data.put("user_id", userID)
        data.put("latitude", latitude)
        data.put("longitude", longitude)
        return data
    }
}

fun pinFromJSONData(data: JSONObject): Pin? {
    if (!data.has("user_id") || data.isNull("latitude") || data.isNull("longitude")) {
        return null
    }
    return Pin(data.getInt("user_id"), data.getDouble("latitude"), data.getDouble("longitude"))
}

/**
 * Gyms without a position are skipped.
 */
fun gymPinsFromJSONData(data: JSONArray): List<Pin> {
    val pins = mutableListOf<Pin>()
    for (i in 0 until data.length()) {
        val pin = pinFromJSONData(data.getJSONObject(i)) ?: continue
        pins.add(pin)
    }
    return pins
}
