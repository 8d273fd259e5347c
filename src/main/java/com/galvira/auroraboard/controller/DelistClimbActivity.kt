/*
 * Shows a confirmation screen for removing one climb, with wording for a route or a boulder chosen
 * from the climbType extra. The submit button passes the climb's ID to DelistClimbViewModel, which
 * does the work off the main thread and reports back through three observed values. While saving,
 * a progress bar replaces the button. A warning opens an alert. On completion the ID is returned
 * to the caller with RESULT_OK and the screen closes. Callers build the launching intent with
 * intentForDelistClimbActivity.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType

class DelistClimbActivity: AppCompatActivity() {

    /**
     * Read from the intent in onCreate and sent back in the result; it is non-null once onCreate
     * returns, which the !! in onSubmitButtonClicked relies on.
     */
    private var climbUUID: String? = null
    /**
     * Replaced from the intent in onCreate; only Route selects the route strings, and any other
     * value gets the boulder wording.
     */
    private var climbType: ClimbType = ClimbType.Boulder

    /**
     * Obtained through ViewModelProvider, so the same instance and any request in progress carry
     * over when the activity is recreated, for example on rotation.
     */
    private lateinit var delistClimbViewModel: DelistClimbViewModel

    private lateinit var submitButton: Button
    private lateinit var progressIndicator: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extract info from instantiation intent.

        climbUUID = intent.getSerializableExtra("climbUUID") as? String
            ?: throw NullPointerException("DelistClimbActivity: onCreate: No climbUUID in intent extras.")

        // A missing or wrongly typed extra ends onCreate with an exception instead of showing a
        // screen that cannot name its climb.
        climbType = intent.getSerializableExtra("climbType") as? ClimbType
            ?: throw NullPointerException("DelistClimbActivity: onCreate: No climbType in intent extras.")

        // Initialize ViewModel and create observers.

        delistClimbViewModel = ViewModelProvider(this).get(DelistClimbViewModel::class.java)
        // Registering observers before the views are looked up is fine, because LiveData calls
        // them only once the activity is started, after onCreate has assigned submitButton and
        // progressIndicator.
        delistClimbViewModel.observeSaving(this, Observer { saving -> updateSaving(saving) })
        delistClimbViewModel.observeWarning(this, Observer { warning -> updateWarning(warning) })
        delistClimbViewModel.observeComplete(this, Observer { complete -> updateComplete(complete) })

        // Compose layout.

        setContentView(R.layout.activity_delist_climb)

        // Set up action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route else R.string.delist_boulder)

        // Set up content views.
        val questionTextView = findViewById<TextView>(R.id.delist_climb_question)
        questionTextView.text = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route_question else R.string.delist_boulder_question)

        val captionTextView = findViewById<TextView>(R.id.delist_climb_caption)
        captionTextView.text = resources.getString(if (climbType == ClimbType.Route) R.string.delist_route_caption else R.string.delist_boulder_caption)

        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { onSubmitButtonClicked() }

        progressIndicator = findViewById(R.id.progressIndicator)
        // Hidden at first because saving has no value until a submit, and LiveData does not call
        // an observer before a value is set.
        progressIndicator.visibility = View.GONE

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle home action.
        return when (item.itemId) {
            // The up arrow enabled in onCreate just closes the screen, leaving the result as
            // cancelled.
            android.R.id.home -> {
                onHomeClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onHomeClicked() {
        finish()
    }

    /**
     * Joins the messages one per line in a single dialog; the OK button only dismisses it.
     */
    private fun showErrors(errors: List<String>) {
        val builder = AlertDialog.Builder(this)
        val dialog: AlertDialog = builder.create()

        dialog.setTitle("Alert")
        dialog.setMessage("${ errors.joinToString(separator = "\n") }")

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK") { _, _ ->
        }
        dialog.show()
    }

    /**
     * Because the ViewModel sets saving to true synchronously, updateSaving hides the button at
     * once, so a second tap cannot start another request while one is running.
     */
    private fun onSubmitButtonClicked() {
        Log.d("<AuroraBoard>", "<DelistClimbActivity><onSubmitButtonClicked> BEGIN")

        delistClimbViewModel.delistClimb(climbUUID!!)

        Log.d("<AuroraBoard>", "<DelistClimbActivity><onSubmitButtonClicked> END")
    }

    /**
     * A null value is treated like false and shows the button again.
     */
    private fun updateSaving(saving: Boolean?) {
        when (saving) {
            true -> {
                submitButton.visibility = View.GONE
                progressIndicator.visibility = View.VISIBLE
            }
            else -> {
                progressIndicator.visibility = View.GONE
                submitButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clearing the warning after the dialog is shown keeps a recreated activity, re-observing the
     * retained ViewModel, from showing the same message twice; the null that follows is ignored
     * here.
     */
    private fun updateWarning(warning: String?) {
        when (warning) {
            null -> {}
            else -> { showErrors(listOf(warning)); delistClimbViewModel.clearWarning() }
        }
    }

    private fun updateComplete(complete: Boolean?) {

        when (complete) {
            true -> onClimbDelisted()
            else -> {}
        }

    }

    /**
     * Returns the same climbUUID so the caller can tell which climb was removed, then closes the
     * screen.
     */
    private fun onClimbDelisted() {
        Log.d("<AuroraBoard>", "<DelistClimbActivity><onClimbDelisted> BEGIN")

        val returnIntent = Intent()
        returnIntent.putExtra("climbUUID", climbUUID)
        setResult(Activity.RESULT_OK,returnIntent)

        finish()

        Log.d("<AuroraBoard>", "<SetClimbDetailsActivity><onClimbSaved> END")
    }

}

/**
 * Builds the intent that onCreate expects; both extras are required, under the keys "climbUUID"
 * and "climbType".
 */
fun intentForDelistClimbActivity(context: Context, climbUUID: String, climbType: ClimbType): Intent {
    val delistClimbActivityIntent = Intent(context, DelistClimbActivity::class.java)
    delistClimbActivityIntent.putExtra("climbUUID", climbUUID)
    delistClimbActivityIntent.putExtra("climbType", climbType)
    return delistClimbActivityIntent
}
