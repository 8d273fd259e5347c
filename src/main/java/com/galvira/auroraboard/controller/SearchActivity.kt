/*
 * Hosts the search screen as a single fragment, showing an up button and handing the view-model
 * cache key from its launch intent to SearchFragment.newInstance.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

class SearchActivity : SingleFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Display back button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun createFragment(): Fragment {
        // The key must be supplied through newStartIntent; without it, creating the fragment
        // throws instead of building one with no cache key.
        val cacheKey = intent.getSerializableExtra("viewModelCacheKey") as? String
            ?: throw java.lang.NullPointerException(
                "SearchActivity: createFragment: No viewModelCacheKey in intent extras."
            )
        return SearchFragment.newInstance(cacheKey)
    }

    companion object {
        fun newStartIntent(context: Context, viewModelCacheKey: String) : Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("viewModelCacheKey", viewModelCacheKey)
            return intent
        }
    }
}
