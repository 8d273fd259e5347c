/*
 * Downloads a news document from a link with no auth header, parses the body as JSON and returns
 * the parsed News, or null if the parser rejects it.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.model.newsFromJSONData
import java.io.IOException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
fun remoteReadNews(
    link: String
): News? {
    val url = URL(link)
    val body = url.readText(Charsets.UTF_8)
    val newsObject = JSONObject(body)
    return newsFromJSONData(newsObject)
}
