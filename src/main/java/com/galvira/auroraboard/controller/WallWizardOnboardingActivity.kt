/*
 * Runs the wall wizard as a first-run flow with no up navigation. Once the wall is created it
 * opens Home2Activity and finishes itself, so pressing back does not return to the wizard.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle

class WallWizardOnboardingActivity : WallWizardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    companion object {
        fun newStartIntent(context: Context): Intent {
            return Intent(context, WallWizardOnboardingActivity::class.java)
        }
    }

    override fun createWallCompleted() {
        val intent = Intent(this, Home2Activity::class.java)
        startActivity(intent)
        finish()
    }
}
