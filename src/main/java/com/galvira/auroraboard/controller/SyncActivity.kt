/*
 * Runs one sync when opened and routes on by the result. The syncer's callback may arrive off the
 * UI thread, so onSyncFinished is moved onto it. It ignores results that arrive once the activity
 * is finishing or destroyed. On success it sends a signed-out user to sign-in, a user with no
 * listed walls to onboarding, and everyone else home, closing the task behind them.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.SyncServices

/**
 * Shows a spinner while the syncer downloads the board and user data, then routes on as the
 * splash does. A failed sync offers a retry.
 */
class SyncActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        sync()
    }

    private fun sync() {
        SyncServices.syncer.syncNow { success -> runOnUiThread { onSyncFinished(success) } }
    }

    private fun onSyncFinished(success: Boolean) {
        if (isFinishing || isDestroyed) return
        // On failure this screen stays up. The dialog cannot be cancelled, so Retry, which runs
        // the sync again, is the only way on.
        if (!success) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setMessage(getString(R.string.synchronization_failed))
            dialog.setCancelable(false)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Retry)) { _, _ -> sync() }
            dialog.show()
            return
        }

        val session = AllServices.readSession()
        if (session == null) {
            startAuthActivity(this)
            // finishAffinity closes this activity and those below it in the task, so Back does not
            // return to the sync screen.
            finishAffinity()
            return
        }

        // Onboarding runs until at least one wall is listed.
        val intent = if (AllServices.readListedWalls(session.userId).count() < 1)
            WallWizardOnboardingActivity.newStartIntent(this)
        else
            Intent(this, Home2Activity::class.java)
        startActivity(intent)
        finishAffinity()
    }
}

fun startSyncActivity(context: Context) {
    context.startActivity(Intent(context, SyncActivity::class.java))
}
