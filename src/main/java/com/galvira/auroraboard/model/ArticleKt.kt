/*
 * Builds an Article from JSON only when "link" and an "image" object with "url", "width" and
 * "height" are all present; otherwise it returns null.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

fun articleFromJSONData(data: JSONObject): Article? {
    return if (
        data.has("link") &&
        data.has("image")
    ) {
        // getJSONObject throws JSONException if "image" is not an object, since has() only checks
        // that the key exists.
        val imageData = data.getJSONObject("image")
        if (
            imageData.has("url") &&
            imageData.has("width") &&
            imageData.has("height")
        ) {
            val link = data.getString("link")
            val imageURL = imageData.getString("url")
            val imageWidth = imageData.getInt("width")
            val imageHeight = imageData.getInt("height")
            val image = Article.Image(imageURL, imageWidth, imageHeight)
            Article(link, image)
        } else null
    } else null
}
