package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.BuildConfig
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel

private const val EXTRA_WALL_UUID = "wallUUID"

/**
 * Hosts the wall wizard. Without a wall UUID it creates a wall, with one it edits that wall. It
 * returns RESULT_OK once the wall is saved.
 */
open class WallWizardActivity : SingleFragmentActivity(), WallWizardHost {

    companion object {
        fun startIntent(wallUUID: String?): Intent {
            val intent = Intent()
            intent.setClassName(BuildConfig.APPLICATION_ID, WallWizardActivity::class.java.name)
            intent.putExtra(EXTRA_WALL_UUID, wallUUID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The wizard's view model is scoped to this activity, the same instance its fragments use.
        ViewModelProvider(this).get(StdWallWizardViewModel::class.java)
            .observeCreatedWall(this, Observer { created ->
                if (created) {
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_WALL_UUID, intent.getStringExtra(EXTRA_WALL_UUID)))
                }
            })
    }

    override fun createFragment(): Fragment =
        WallWizardFragment.newInstance(intent.getStringExtra(EXTRA_WALL_UUID))

    override fun createWallCompleted() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back steps to the previous wizard screen; on the first screen it leaves the wizard.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if ((fragment as? WallWizardFragment)?.previous() != true) {
            super.onBackPressed()
        }
    }
}
