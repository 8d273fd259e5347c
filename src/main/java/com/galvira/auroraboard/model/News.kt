/*
 * Parses a list of articles from JSON and hands each element to articleFromJSONData.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class News(val articles: List<Article>)

fun newsFromJSONData(data: JSONObject): News? {
    /**
     * A missing articles key gives null, while an empty array gives News with no articles.
     */
    if (!data.has("articles"))
        return null
    
    val articles = mutableListOf<Article>()
    val articlesJSON = data.getJSONArray("articles")
    for (i in 0..articlesJSON.length()-1) {
        val articleJSON = articlesJSON.getJSONObject(i)
        val article = articleFromJSONData(articleJSON)
        // Articles that fail to parse are dropped, and the rest keep their order.
        if (article != null) articles.add(article)
    }
    
    return News(articles)
}
