/*
 * Holds a gym's address, contact details and coordinates, and is Serializable so it can be passed
 * whole. getLocation joins the present address parts into one comma-separated line.
 * gymFromJSONData needs only user_id and sets every other field to null when its value is absent.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class Gym(val userID: Int, val address1: String?, val address2: String?,
                val city: String?, val province: String?, val country: String?,
                val postalCode: String?, val phoneNumber: String?,
                val emailAddress: String?, val homepageURL: String?,
                val latitude: Double?, val longitude: Double?) : java.io.Serializable {
    /**
     * Postal code, phone, email, homepage and coordinates are left out; with only address1 "1 Main
     * St" and city "Oslo" set, the result is "1 Main St, Oslo".
     */
    fun getLocation(): String? {
        val components: MutableList<String> = mutableListOf()
        if (address1 != null) components.add(address1)
        if (address2 != null) components.add(address2)
        if (city != null) components.add(city)
        if (province != null) components.add(province)
        if (country != null) components.add(country)
        // Returns null, not an empty string, when all five parts are null.
        if (components.isNotEmpty()) return components.joinToString(separator = ", ")
        else return null
    }
}

fun gymFromJSONData(data: JSONObject): Gym? {    
    if (!data.has("user_id"))
        return null
    
    // isNull is true both for a missing key and for a JSON null, so absent optional fields become
    // null instead of throwing.
    return Gym(
        data.getInt("user_id"),
        if (!data.isNull("address1")) data.getString("address1") else null,
        if (!data.isNull("address2")) data.getString("address2") else null,
        if (!data.isNull("city")) data.getString("city") else null,
        if (!data.isNull("province")) data.getString("province") else null,
        if (!data.isNull("country")) data.getString("country") else null,
        if (!data.isNull("postal_code")) data.getString("postal_code") else null,
        if (!data.isNull("phone_number")) data.getString("phone_number") else null,
        if (!data.isNull("email_address")) data.getString("email_address") else null,
        if (!data.isNull("homepage_url")) data.getString("homepage_url") else null,
        if (!data.isNull("latitude")) data.getDouble("latitude") else null,
        if (!data.isNull("longitude")) data.getDouble("longitude") else null
    )
}
