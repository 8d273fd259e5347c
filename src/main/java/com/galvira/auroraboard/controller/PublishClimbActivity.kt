/*
 * Screen that asks whether to publish one climb, identified by a UUID and a type passed as intent
 * extras. It subscribes to PublishClimbViewModel for saving progress, the saved climb and
 * warnings. Tapping publish hands the UUID to the model. A saved climb ends the activity with
 * RESULT_OK and that UUID. A warning is shown in a dialog and then cleared in the model.
 */
package com.galvira.auroraboard.controller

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
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbType

class PublishClimbActivity : AppCompatActivity() {
  private var climbUUID: String? = null
  private lateinit var publishClimbViewModel: PublishClimbViewModel

  private var climbType = ClimbType.Boulder
  private lateinit var publishClimbButton: Button
  private lateinit var throbber: ProgressBar

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both extras are required. A missing or wrongly typed extra throws during onCreate. The
    // String is read through getSerializableExtra, which works because String is Serializable.
    this.climbUUID = intent.getSerializableExtra("climbUUID") as? String
      ?: throw NullPointerException("PublishClimbActivity: onCreate: No climbUUID in intent extras.")
    this.climbType = intent.getSerializableExtra("climbType") as? ClimbType
      ?: throw NullPointerException("PublishClimbActivity: onCreate: No climbType in intent extras.")

    // Scoped to this activity, so the model and any save in progress outlive configuration
    // changes.
    this.publishClimbViewModel =
      ViewModelProvider(this)[PublishClimbViewModel::class.java]

    this.publishClimbViewModel
      .observeSaving(this) { saving: Boolean? -> updateSaving(saving) }

    this.publishClimbViewModel
      .observeClimb(this) { saved: Climb? -> updateClimb(saved) }

    this.publishClimbViewModel
      .observeWarning(this) { warning: String? -> updateWarning(warning) }

    setContentView(R.layout.activity_publish_climb)

    if (supportActionBar != null) {
      supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    // Only Route selects the route strings; any other climb type gets the boulder wording, here
    // and in the question below.
    title = resources.getString(
      if (this.climbType == ClimbType.Route) R.string.publish_route
      else R.string.publish_boulder
    )


    findViewById<TextView>(R.id.publish_climb_question).text = resources.getString(
      if (this.climbType == ClimbType.Route) R.string.publish_route_question
      else R.string.publish_boulder_question
    )

    this.publishClimbButton = this.findViewById<Button>(R.id.publish_climb)
      .also { it.setOnClickListener { onSaveClicked() } }

    // Starts hidden; updateSaving swaps it with the publish button so that only one of the two is
    // visible.
    this.throbber = this.findViewById<ProgressBar>(R.id.throbber).also {
      it.visibility = View.GONE
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The Up arrow finishes without setting a result, so the caller receives the default
      // RESULT_CANCELED.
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
   * All messages go into one dialog, one per line; the OK button only dismisses it.
   */
  private fun showErrors(errors: List<String>) {
    AlertDialog.Builder(this).create().let {
      it.setTitle("Alert")
      it.setMessage(errors.joinToString("\n"))
      it.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
      it.show()
    }
  }

  private fun onSaveClicked() {
    Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onSaveClicked> BEGIN")
    // climbUUID is non-null once onCreate has completed, because a missing value throws there.
    this.climbUUID?.let { this.publishClimbViewModel.publishClimb(it) }
    Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onSaveClicked> END")
  }

  private fun updateSaving(saving: Boolean?) {
    // A null value counts as not saving, so the button is shown.
    if (true == saving) {
      this.publishClimbButton.visibility = View.GONE
      this.throbber.visibility = View.VISIBLE
    } else {
      this.throbber.visibility = View.GONE
      this.publishClimbButton.visibility = View.VISIBLE
    }
  }

  private fun updateClimb(climb: Climb?) {
    // A climb has been saved.
    climb?.let { onClimbPublished(it.uuid) }
  }

  private fun updateWarning(warning: String?) {
    // Do nothing if the warning has been cleared back to null.
    warning?.let {
      // If this is a new warning to show, show it, then acknowledge it so it happens once only.
      showErrors(listOf(it))
      // Clearing the warning makes the observer fire again with null, which the let skips, so each
      // warning is shown only once.
      this.publishClimbViewModel.clearWarning()
    }
  }

  /**
   * The result uses the same "climbUUID" key that the activity reads as input.
   */
  private fun onClimbPublished(climbUUID: String?) {
    Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onClimbSaved> BEGIN climbbUUID is " + climbUUID + ".")
    val resultIntent = Intent()
    resultIntent.putExtra("climbUUID", climbUUID)
    setResult(RESULT_OK, resultIntent)
    finish()
    Log.d("<AuroraBoard>", "<setting><PublishClimbActivity><onClimbSaved> END")
  }
}
