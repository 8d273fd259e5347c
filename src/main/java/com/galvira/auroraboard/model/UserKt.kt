/*
 * Builds a User from a JSON object; getInt and getString throw JSONException when id, username or
 * created_at is missing.
 */
@file:JvmName("UserKt")

package com.galvira.auroraboard.model

import org.json.JSONObject

fun userFromJSONData(data: JSONObject): User {
    val permissions = mutableSetOf<String>()
    // Without a permissions key the set stays empty, and repeated names collapse into one entry.
    if (data.has("permissions")) {
        val permissionData = data.getJSONArray("permissions")
        for (permissionIndex in 0 until permissionData.length()) {
            permissions.add(permissionData.getString(permissionIndex))
        }
    }
    return User(
        data.getInt("id"),
        data.getString("username"),
        data.getString("created_at"),
        permissions
    )
}
