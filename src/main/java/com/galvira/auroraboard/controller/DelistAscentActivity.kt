/*
 * Shows a screen that delists one ascent whose UUID arrives in the launching intent. A lazily
 * built DelistAscentViewModel receives the submit press, and its state LiveData drives update(): a
 * spinner replaces the button while saving, success returns the UUID as an OK result and closes
 * the screen, and failure shows an alert and resets the state.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R

/**
 * One key carries the UUID both in and out, so ascentUUID() can also read the result intent.
 */
private const val EXTRA_ASCENT_UUID = "com.galvira.kilterboard.ascentUUID"

class DelistAscentActivity : AppCompatActivity() {
    /**
     * ViewModelProvider hands back the existing instance after a configuration change, so the
     * factory's UUID only matters the first time.
     */
    private val viewModel: DelistAscentViewModel by lazy {
        val ascentUUID = ascentUUID(intent)
        val factory = DelistAscentViewModel.Factory(ascentUUID)
        ViewModelProvider(this, factory).get(DelistAscentViewModel::class.java)
    }

    private lateinit var submitButton: Button
    private lateinit var spinner: View

    companion object {
        fun startIntent(ascentUUID: String): Intent {
            val intent = Intent()
            // Addresses the activity by package and class name instead of through a Context.
            intent.setClassName("com.galvira.kilterboard", DelistAscentActivity::class.java.canonicalName.toString())
            intent.putExtra(EXTRA_ASCENT_UUID, ascentUUID)
            return intent
        }

        fun ascentUUID(intent: Intent): String {
            // A missing or non-String extra becomes a NullPointerException rather than a null
            // UUID.
            return intent.getSerializableExtra(EXTRA_ASCENT_UUID) as? String
                    ?: throw NullPointerException("<DelistAscentActivity> No ascent UUID in intent extras.")
        }

        private fun resultIntent(ascentUUID: String): Intent {
            val intent = Intent()
            intent.putExtra(EXTRA_ASCENT_UUID, ascentUUID)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_ascent)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onDeleteClicked() }
        spinner = findViewById(R.id.spinner)
        viewModel.state.observe(this) { update() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onCancelClicked()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onDeleteClicked() {
        viewModel.delist()
    }

    private fun update() {
        // SAVED is handled first and returns, so a finishing screen neither toggles views nor
        // shows a dialog.
        if (viewModel.state.value == DelistAscentViewModel.State.SAVED) {
            setResult(RESULT_OK, resultIntent(viewModel.ascentUUID))
            finish()
            return
        }
        if (viewModel.state.value == DelistAscentViewModel.State.SAVING) {
            submitButton.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
            submitButton.visibility = View.VISIBLE
        }
        if (viewModel.state.value == DelistAscentViewModel.State.FAILED) {
            val alertDialog: AlertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            alertDialog.show()
            // Resetting to INITIAL keeps a re-subscribed observer, for example after rotation,
            // from receiving FAILED again and showing a second dialog; the reset itself reruns
            // update() with the button visible.
            viewModel.clearFailed()
        }
    }
}
