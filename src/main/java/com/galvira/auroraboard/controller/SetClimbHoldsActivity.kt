/*
 * Hosts SetClimbHoldsFragment for the climb cached under the intent's key and serves as that
 * fragment's SetClimbHoldsHost. The key is stored before super.onCreate, and createFragment passes
 * it on, throwing if it is null. Up-arrow taps go to the fragment's onBackClicked. The host
 * callbacks either just finish or, after a save, finish with RESULT_OK and the climb's UUID.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

class SetClimbHoldsActivity : SingleFragmentActivity(), SetClimbHoldsHost {
    private var viewModelCacheKey: String? = null
    private var setClimbHoldsFragment: SetClimbHoldsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing or non-String key throws; a cache entry that is not a SetClimbViewModel only
        // leaves the default title.
        val cacheKey = intent.getSerializableExtra("viewModelCacheKey") as? String
            ?: throw NullPointerException("SetClimbHoldsActivity: onCreate: No viewModelCacheKey in intent extras.")
        viewModelCacheKey = cacheKey
        val cachedViewModel = ViewModelCache.getViewModel(cacheKey)
        if (cachedViewModel is SetClimbViewModel) {
            title = resources.getString(cachedViewModel.title)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true) // For back button.
        super.onCreate(savedInstanceState)
    }

    override fun createFragment(): Fragment {
        // Kept in a field so that onOptionsItemSelected can forward up-arrow taps to it.
        setClimbHoldsFragment = SetClimbHoldsFragment.newInstance(
            viewModelCacheKey ?: throw NullPointerException("SetClimbHoldsActivity: createFragment: viewModelCacheKey is null.")
        )
        return setClimbHoldsFragment!!
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow arrives as android.R.id.home; returning true consumes it, so the base
            // class does nothing more.
            android.R.id.home -> {
                setClimbHoldsFragment?.onBackClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackClicked() {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsActivity><onBackClicked> Back was clicked!")
        finish()
    }

    override fun onClimbSaved(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsActivity><onClimbSaved> BEGIN")

        val data = Intent()
        data.putExtra("climbUUID", climbUUID)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        /**
         * Uses the same extra key and String value that onCreate reads.
         */
        fun newStartIntent(
            context: Context, viewModelCacheKey: String
        ) : Intent {
            val intent = Intent(context, SetClimbHoldsActivity::class.java)
            intent.putExtra("viewModelCacheKey", viewModelCacheKey)
            return intent
        }
    }
}
