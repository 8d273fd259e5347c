/*
 * Converts walls between WallDetails, JSON objects and Wall. A wall built from details gets a
 * fresh random uuid and starts with no serial number, creation time or rejection code.
 * wallFromJSONData refuses objects missing any required key, and jsonDataFromWall writes the JSON
 * form back.
 */
@file:JvmName("WallKt")

package com.galvira.auroraboard.model

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

fun createWallFromWallDetails(wallDetails: WallDetails): Wall {
    // Generate a type 4 UUID (random).
    var id = UUID.randomUUID().toString()

    // Remove the dashes.
    id = id.replace("-", "")

    // The uuid is 32 hex characters once the dashes are gone, and the serial number, creation time
    // and rejection code all start as null.
    return Wall(
        id,
        wallDetails.userId,
        wallDetails.name,
        wallDetails.productId,
        wallDetails.isAdjustable,
        wallDetails.angle,
        wallDetails.layoutId,
        wallDetails.productSizeId,
        wallDetails.hsm,
        null,
        null,
        null,
        wallDetails.holdSetIds)
}

fun wallFromJSONData(data: JSONObject): Wall? {
    // Returns null instead of throwing when any of the ten required keys is absent. Because has is
    // true even for a JSON null value, such a value still reaches the getters below.
    if (
        !(data.has("uuid") &&
        data.has("user_id") &&
        data.has("name") &&
        data.has("product_id") &&
        data.has("is_adjustable") &&
        data.has("angle") &&
        data.has("layout_id") &&
        data.has("product_size_id") &&
        data.has("hsm") &&
        data.has("set_ids"))
    ) {
        return null
    }

    // Collecting into a set drops repeated ids, so [3, 3, 5] yields {3, 5}.
    val holdSetIds = mutableSetOf<Int>()
    val holdSetIdData = data.getJSONArray("set_ids")
    for (holdSetIdIndex in 0 until holdSetIdData.length()) {
        holdSetIds.add(holdSetIdData.getInt(holdSetIdIndex))
    }

    // serial_number is read only when its key exists. created_at and rejection_reason_code become
    // null when either missing or JSON null, because isNull covers both cases.
    return Wall(
        data.getString("uuid"),
        data.getInt("user_id"),
        data.getString("name"),
        data.getInt("product_id"),
        data.getBoolean("is_adjustable"),
        data.getInt("angle"),
        data.getInt("layout_id"),
        data.getInt("product_size_id"),
        data.getInt("hsm"),
        if (data.has("serial_number")) data.getString("serial_number") else null,
        if (data.isNull("created_at")) null else data.getString("created_at"),
        if (data.isNull("rejection_reason_code")) null else data.getInt("rejection_reason_code"),
        holdSetIds
    )
}

/**
 * Writes every key wallFromJSONData requires. It also always writes created_at and
 * rejection_reason_code, using JSONObject.NULL when the wall has no value.
 */
fun jsonDataFromWall(wall: Wall): JSONObject {
    val data = JSONObject()
    data.put("uuid", wall.uuid)
    data.put("user_id", wall.userId)
    data.put("name", wall.name)
    data.put("product_id", wall.productId)
    data.put("is_adjustable", wall.isAdjustable)
    data.put("angle", wall.angle)
    data.put("layout_id", wall.layoutId)
    data.put("product_size_id", wall.productSizeId)
    data.put("hsm", wall.hsm)
    data.put("set_ids", JSONArray(wall.holdSetIds))
    data.put("created_at", wall.createdAt ?: JSONObject.NULL)
    data.put("rejection_reason_code", wall.rejectionReasonCode ?: JSONObject.NULL)
    return data
}
