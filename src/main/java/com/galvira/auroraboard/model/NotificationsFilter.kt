/*
 * A notification filter made of a cutoff and a set of types, compared by value and written out as
 * JSON.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class NotificationsFilter(val before: String?, val types: Set<String>) {
    fun equalTo(other: NotificationsFilter?) : Boolean {
        return other != null && before == other.before && types == other.types
    }
    
    fun toData(): JSONObject {
        val data = JSONObject()
        if (before != null) data.put("before", before)
        // Keys are left out for a null before and for an empty type set, so an empty filter writes
        // {}.
        if (types.isNotEmpty()) data.put("types", listOfStringToJSONArray(types.toList()))
        return data
    }
}
