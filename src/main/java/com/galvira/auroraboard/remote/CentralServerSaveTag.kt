/*
 * Serializes a tag's four fields into JSON and posts it to /v1/tags, returning true only when the
 * response's first component equals 200. Nothing here catches exceptions.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.net.APIServer
import java.io.IOException
import org.json.JSONObject

@Throws(IOException::class)
fun centralServerSaveTag(apiServer: APIServer, token: String, tag: Tag): Boolean {
    /* Generate the request. */
    val jsonObject = JSONObject()
    jsonObject.put("entity_uuid", tag.entityUUID)
    jsonObject.put("user_id", tag.userID)
    jsonObject.put("name", tag.name)
    jsonObject.put("is_listed", tag.isListed)
    val jsonData = jsonObject.toString()

    /* Make the request. */
    val response = apiServer.post("/v1/tags", token, "application/json", jsonData)
    // Any other first value, such as 400 or 500, yields false.
    return response.first == 200
}
