/*
 * Shows a report screen for one climb, with wording chosen by the climb's type and a list of fixed
 * reasons of which at most one can be selected. Submitting either asks for a reason or sends the
 * report on a background thread and closes the screen, and the action bar's up button also just
 * closes it.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices

class ReportClimbActivity : AppCompatActivity() {
    /**
     * Each entry becomes one row in the list and is also the exact text passed to the report call.
     */
    private val allowedMessages = listOf("Inappropriate Name", "Inappropriate Image", "Spam")

    private var climbUUID: String? = null
    private var climbType: ClimbType = ClimbType.Boulder
    /**
     * These two always change together in onMessageClicked, and null in both means no reason has
     * been chosen yet.
     */
    private var selectedOption: View? = null
    private var selectedMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required, so a launch without them throws here, before any layout is
        // set.
        climbUUID = intent.getSerializableExtra("climbUUID") as? String
            ?: throw java.lang.NullPointerException(
                "ReportClimbActivity: onCreate: No climbUUID in intent extras."
            )

        climbType = intent.getSerializableExtra("climbType") as? ClimbType
            ?: throw java.lang.NullPointerException(
                "ReportClimbActivity: onCreate: No climbType in intent extras."
            )

        setContentView(R.layout.activity_report_climb)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only ClimbType.Route picks the route strings; every other type gets the boulder wording,
        // and the question and caption below follow the same rule.
        title = if (climbType == ClimbType.Route) resources.getString(R.string.report_route)
        else resources.getString(R.string.report_boulder)

        val question: TextView = findViewById(R.id.report_climb_question)
        question.text = if (climbType == ClimbType.Route) resources.getString(R.string.report_route_question)
        else resources.getString(R.string.report_boulder_question)

        val caption: TextView = findViewById(R.id.report_climb_caption)
        caption.text = if (climbType == ClimbType.Route) resources.getString(R.string.report_route_caption)
        else resources.getString(R.string.report_boulder_caption)

        findViewById<Button>(R.id.submit_button)
            .setOnClickListener { onSubmitButtonClicked() }

        val messageList: ViewGroup = findViewById(R.id.message_list)
        val inflater = LayoutInflater.from(this)
        for (message in allowedMessages) {
            val option = inflater.inflate(R.layout.list_item_checkmark, null)
            option.findViewById<TextView>(R.id.label).text = message
            // Every row starts with its checkmark hidden, and its click handler captures that
            // row's own view and text.
            option.findViewById<View>(R.id.checkmark).visibility = View.GONE
            option.setOnClickListener { onMessageClicked(option, message) }
            messageList.addView(option)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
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

    private fun onMessageClicked(option: View, message: String) {
        // Clearing the old checkmark first keeps at most one row marked; tapping the already
        // selected row hides and then shows its checkmark again, so it stays selected.
        selectedOption?.let {
            it.findViewById<View>(R.id.checkmark).visibility = View.GONE
            selectedOption = null
            selectedMessage = null
        }
        selectedOption = option
        option.findViewById<View>(R.id.checkmark).visibility = View.VISIBLE
        selectedMessage = message
    }

    private fun onSubmitButtonClicked() {
        // onCreate has already thrown if this extra was absent, so the value is non-null here.
        val uuid = climbUUID!!
        val message = selectedMessage
        if (message == null) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Select a reason.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            dialog.show()
            return
        }
        // The report runs off the main thread and the activity finishes at once without waiting
        // for it, so its outcome is not shown on this screen.
        Thread (Runnable {
            AllServices.reportClimb(uuid, message)
        }).start()
        finish()
    }
}
