/*
 * Hosts the single-option picker as a full activity. A caller builds the intent with
 * newStartIntent, onCreate copies its extras into fields, and createFragment hands them to
 * SinglePickerFragmentForActivity. The keys written in newStartIntent must match the keys read in
 * onCreate. The fields must also be filled before createFragment runs, because it dereferences
 * optionsUUID with !!.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment

class SinglePickerActivity : SingleFragmentActivity() {
    private var clearButtonText: String? = null
    private var currentValue: String? = null
    private var isSearchable: Boolean = false

    private var optionsUUID: String? = null
    private var singlePickerFragmentForActivity: SinglePickerFragmentForActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val intent = intent
        // Missing or mistyped extras fall back as follows: title becomes an empty string,
        // isSearchable becomes false, and the other values become null.
        val title = intent.getSerializableExtra("title") as? String ?: ""
        optionsUUID = intent.getSerializableExtra("optionsUUID") as? String
        currentValue = intent.getSerializableExtra("currentValue") as? String
        clearButtonText = intent.getSerializableExtra("clearButtonText") as? String
        isSearchable = intent.getSerializableExtra("isSearchable") as? Boolean ?: false
        setTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        singlePickerFragmentForActivity = SinglePickerFragmentForActivity.newInstance(optionsUUID!!, currentValue, clearButtonText, isSearchable)
        return singlePickerFragmentForActivity!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button closes the activity, but the item is still passed to super and its result
        // is returned.
        if (item.itemId == android.R.id.home) { finish() }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        fun newStartIntent(context: Context, title: String, optionsUUID: String, currentValue: String?, clearButtonText: String?, isSearchable: Boolean): Intent {
            val intent = Intent(context, SinglePickerActivity::class.java)

            intent.putExtra("title", title)
            intent.putExtra("optionsUUID", optionsUUID)
            intent.putExtra("currentValue", currentValue)
            intent.putExtra("clearButtonText", clearButtonText)
            intent.putExtra("isSearchable", isSearchable)

            return intent
        }
    }
}
