/*
 * Hosts the settings fragment in a single-fragment activity, with an action-bar up arrow that
 * closes the screen.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.Fragment

class SettingsActivity : SingleFragmentActivity() {

    companion object {
        fun startIntent(): Intent {
            val intent = Intent()
            // Names the target by explicit package and class, so the intent resolves to that
            // component without an intent filter; the package string differs from this file's
            // package.
            intent.setClassName("com.galvira.kilterboard", SettingsActivity::class.java.canonicalName.toString())
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes this activity rather than navigating to a declared parent.
            android.R.id.home -> {
                onHomeClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onHomeClicked() {
        this.finish()
    }

    /**
     * Called by SingleFragmentActivity to supply the fragment it hosts.
     */
    override fun createFragment(): Fragment {
        return SettingsFragment.newInstance()
    }

}
