/*
 * Shows a confirmation screen for delisting one wall (board), whose UUID comes in the launching
 * intent, and returns the outcome to the caller. The submit button calls the view model, and every
 * change of its state LiveData runs update(). SAVING shows the spinner in place of the button.
 * FAILED shows an alert, then resets to INITIAL. SAVED sets RESULT_OK carrying the UUID and
 * finishes. Leaving with the Up arrow sets no result, so the caller sees the default cancelled
 * result.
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

private const val EXTRA_WALL_UUID = "com.galvira.kilterboard.wallUUID"

class DelistWallActivity : BaseActivity() {

    companion object {
        /**
         * Builds an explicit intent from a package and class name, and stores the wall UUID under
         * the key that wallUUID() reads.
         */
        fun startIntent(wallUUID: String): Intent {
            return Intent().apply {
                setClassName("com.galvira.kilterboard", DelistWallActivity::class.java.canonicalName!!.toString())
                putExtra(EXTRA_WALL_UUID, wallUUID)
            }
        }

        /**
         * Throws if the extra is absent or not a String; the lazy viewModel makes this surface
         * during onCreate.
         */
        fun wallUUID(intent: Intent): String {
            return intent.getSerializableExtra(EXTRA_WALL_UUID) as? String
                ?: throw NullPointerException("<DelistWallActivity> No wall UUID in intent extras.")
        }

        /**
         * The result echoes the UUID so the caller can identify the removed wall.
         */
        private fun resultIntent(wallUUID: String): Intent {
            return Intent().apply {
                putExtra(EXTRA_WALL_UUID, wallUUID)
            }
        }
    }

    /**
     * Lazy so the intent is read only after creation. The provider returns the retained instance
     * after rotation, so a pending delist keeps its state.
     */
    private val viewModel: DelistWallViewModel by lazy {
        val factory = DelistWallViewModel.Factory(wallUUID = wallUUID(intent))
        ViewModelProvider(this, factory)[DelistWallViewModel::class.java]
    }
    private lateinit var submitButton: Button
    private lateinit var spinner: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delist_wall)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener {
            onDeleteClicked()
        }

        spinner = findViewById(R.id.spinner)

        // Observation delivers the current state at once, so a re-created screen shows the spinner
        // again if a request is still SAVING.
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
        // Finishing returns before any visibility change, so nothing more happens after the result
        // is set.
        if (viewModel.state.value == DelistWallViewModel.State.SAVED) {
            setResult(RESULT_OK, resultIntent(viewModel.wallUUID))
            finish()
            return
        }
        if (viewModel.state.value == DelistWallViewModel.State.SAVING) {
            submitButton.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
            submitButton.visibility = View.VISIBLE
        }
        // Resetting via clearFailed() triggers one more update() with INITIAL, which shows the
        // button and no further alert.
        if (viewModel.state.value == DelistWallViewModel.State.FAILED) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not delete board.")
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ -> }
            alertDialog.show()
            viewModel.clearFailed()
        }
    }
}
