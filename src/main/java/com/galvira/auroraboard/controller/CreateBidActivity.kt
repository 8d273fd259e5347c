/*
 * Hosts a CreateBidFragment seeded with the BidSeeds carried in the start intent, and closes when
 * the toolbar's home button is pressed.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.model.BidSeeds

class CreateBidActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        // The cast throws if the intent has no "seedData" extra; newStartIntent builds an intent
        // that carries one under that key.
        val seedData = intent.getSerializableExtra("seedData") as BidSeeds
        return CreateBidFragment.newInstance(seedData)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button finishes this activity instead of passing the item on to the base class.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newStartIntent(context: Context, seedData: BidSeeds): Intent {
            return Intent(context, CreateBidActivity::class.java).apply {
                putExtra("seedData", seedData)
            }
        }
    }
}
