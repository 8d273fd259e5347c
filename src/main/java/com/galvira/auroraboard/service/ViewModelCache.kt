/*
 * cacheViewModel stores any object under a fresh key and returns that key, while getViewModel
 * reads an entry without removing it. Entries therefore stay until clearCaches drops them, either
 * by key or all at once. Callers get back Any? and must cast it to the type they cached.
 */
package com.galvira.auroraboard.service

import android.util.Log

import java.util.LinkedHashMap
import java.util.UUID

// Holds view models under random keys until they are cleared.
object ViewModelCache {

    // LinkedHashMap keeps insertion order
    private val cache = LinkedHashMap<String, Any>()

    fun cacheViewModel(viewModel: Any) : String {
        Log.d("<AuroraBoard>", "<ViewModelCache><cacheViewModel> BEGIN")

        // A random UUID with its four dashes removed gives a 32-character hex key.
        val key = UUID.randomUUID().toString().replace("-", "")
        cache[key] = viewModel
        Log.d("<AuroraBoard>", "<ViewModelCache><cacheViewModel> key = $key")
        Log.d("<AuroraBoard>", "<ViewModelCache><cacheViewModel> END")
        return key
    }

    fun getViewModel(key: String) : Any? {
        Log.d("<AuroraBoard>", "<ViewModelCache><getViewModel> BEGIN")
        Log.d("<AuroraBoard>", "<ViewModelCache><getViewModel> key = $key")

        // An unknown or already cleared key returns null, which is logged as a cache miss.
        val viewModel = cache[key]
        Log.d("<AuroraBoard>", "<ViewModelCache><getViewModel> " +
                if (viewModel == null) {
                    "cache miss"
                } else{
                    "cache hit"
                })

        Log.d("<AuroraBoard>", "<ViewModelCache><getViewModel> END ")
        return viewModel
    }

    /**
     * Passing null, the default, empties the whole cache, while an empty set removes nothing. Keys
     * that are not present are ignored by remove.
     */
    fun clearCaches(keys: Set<String>? = null) {
        Log.d("<AuroraBoard>", "<ViewModelCache><clearCaches> BEGIN")

        if (keys == null) {
            Log.d("<AuroraBoard>", "<ViewModelCache><clearCaches> clearing all caches")
            cache.clear()
        } else {
            for (key in keys) {
                Log.d("<AuroraBoard>", "<ViewModelCache><clearCaches> clearing cache $key")
                cache.remove(key)
            }
        }

        Log.d("<AuroraBoard>", "<ViewModelCache><clearCaches> END")
    }
}
