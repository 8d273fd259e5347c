/*
 * Shows a confirmation screen for delisting one bid, whose UUID comes in the launching intent, and
 * reports the outcome to the caller. The submit button hands off to the view model, and its state
 * LiveData drives update(). SAVING swaps the button for a spinner. FAILED shows an alert and
 * resets to INITIAL. SAVED sets RESULT_OK with the same UUID and finishes. The Up arrow finishes
 * without setting a result, so the caller gets the default cancelled result.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.applyStatusBarInset

private const val EXTRA_BID_UUID = "com.galvira.kilterboard.bidUUID"

class DelistBidActivity : BaseActivity() {

    companion object {
        /**
         * Builds an explicit intent from a package and class name, and puts the bid UUID under the
         * key that bidUUID() reads back.
         */
        fun startIntent(bidUUID: String): Intent {
            return Intent().apply {
                setClassName("com.galvira.kilterboard", DelistBidActivity::class.java.canonicalName!!.toString())
                putExtra(EXTRA_BID_UUID, bidUUID)
            }
        }

        /**
         * A missing or non-String extra throws here, and this first happens when viewModel is
         * first accessed in onCreate.
         */
        fun bidUUID(intent: Intent): String {
            return intent.getSerializableExtra(EXTRA_BID_UUID) as? String
                ?: throw NullPointerException("<DelistBidActivity> No bid UUID in intent extras.")
        }

        /**
         * Returns the UUID in the result so the caller can tell which bid was delisted.
         */
        private fun resultIntent(bidUUID: String): Intent {
            return Intent().apply {
                putExtra(EXTRA_BID_UUID, bidUUID)
            }
        }
    }

    /**
     * Lazy because the intent is only usable once the activity exists. ViewModelProvider keeps the
     * same instance across configuration changes, so a delist that is already running keeps its
     * state.
     */
    private val viewModel: DelistBidViewModel by lazy {
        val factory = DelistBidViewModel.Factory(bidUUID = bidUUID(intent))
        ViewModelProvider(this, factory)[DelistBidViewModel::class.java]
    }
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_bid)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener {
            onDeleteClicked()
        }

        spinner = findViewById(R.id.spinner)

        // LiveData sends the current value when observation starts, so after re-creation update()
        // restores the spinner or button from the retained state.
        viewModel.state.observe(this, Observer {
            update()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onCancelClicked()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        viewModel.delist()
    }

    private fun update() {
        // SAVED is checked first and returns early, so the views of a finishing activity are not
        // touched.
        if (viewModel.state.value == DelistBidViewModel.State.SAVED) {
            setResult(RESULT_OK, resultIntent(viewModel.bidUUID))
            finish()
            return
        }
        if (viewModel.state.value == DelistBidViewModel.State.SAVING) {
            submitButton.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
            submitButton.visibility = View.VISIBLE
        }
        // clearFailed() sets INITIAL, which runs update() again; that pass keeps the button
        // visible and shows no second dialog.
        if (viewModel.state.value == DelistBidViewModel.State.FAILED) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ -> }
            alertDialog.show()
            viewModel.clearFailed()
        }
    }
}
