/*
 * Hosts CreateAscentFragment, handing it the AscentSeeds that newStartIntent stored under
 * "seedData". Start it through newStartIntent: createFragment casts that extra without a null
 * check, so a missing extra throws. The toolbar's up button simply finishes the activity.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.model.AscentSeeds

class CreateAscentActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return CreateAscentFragment.newInstance(intent.getSerializableExtra("seedData") as AscentSeeds)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun newStartIntent(
            context: Context,
            seedData: AscentSeeds
        ): Intent {
            return Intent(context, CreateAscentActivity::class.java).apply {
                putExtra("seedData", seedData)
            }
        }
    }
}
