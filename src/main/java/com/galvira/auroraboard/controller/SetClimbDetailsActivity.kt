/*
 * Edits the name, description and draft flag of a climb held in a SetClimbViewModel shared through
 * ViewModelCache under a key from the intent. Each edit is copied into that shared model. Save
 * validates it and hands its climb details to a SetClimbDetailsViewModel, which saves off the main
 * thread. That model's LiveData then drives the screen: saving swaps the button for a progress
 * bar, a warning opens a dialog, and a saved climb finishes the activity with its UUID.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

class SetClimbDetailsActivity : AppCompatActivity() {
    private lateinit var viewModelCacheKey: String
    private lateinit var viewModel: SetClimbViewModel
    private lateinit var setClimbDetailsViewModel: SetClimbDetailsViewModel

    private lateinit var formWrapper: ViewGroup
    private lateinit var climbNameEditText: EditText
    private lateinit var climbDescriptionEditText: EditText
    private lateinit var climbIsDraftSwitch: SwitchCompat
    private lateinit var saveClimbButton: Button
    private lateinit var throbber: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // intentForSetClimbDetailsActivity puts the key as a String; a missing or non-String extra
        // throws, so the screen cannot start without it.
        val cacheKey = intent.getSerializableExtra("viewModelCacheKey")
        if (cacheKey is String) {
            viewModelCacheKey = cacheKey
        } else {
            throw NullPointerException("SetClimbDetailsActivity: onCreate: No viewModelCacheKey in intent extras.")
        }
        // The cache must hold a SetClimbViewModel under this key; any other result, including
        // none, throws.
        val cachedViewModel = ViewModelCache.getViewModel(viewModelCacheKey)
        if (cachedViewModel is SetClimbViewModel) {
            viewModel = cachedViewModel
        } else {
            throw NullPointerException("SetClimbDetailsActivity: onCreate: Could not load view model from cache.")
        }

        // Taken from ViewModelProvider, so it outlives rotation and an in-flight save still
        // reports back. LiveData calls observers only once this activity is started, which is
        // after the views below are bound, so the lateinit view fields are set before any update
        // runs.
        setClimbDetailsViewModel = ViewModelProvider(this).get(SetClimbDetailsViewModel::class.java)
        setClimbDetailsViewModel.observeSaving(this, Observer { saving -> updateSaving(saving) })
        setClimbDetailsViewModel.observeClimb(this, Observer { climb -> updateClimb(climb) })
        setClimbDetailsViewModel.observeWarning(this, Observer { warning -> updateWarning(warning) })

        title = resources.getString(viewModel.title)

        setContentView(R.layout.activity_set_climb_details)

        formWrapper = findViewById(R.id.form_wrapper)

        // One watcher serves both text fields, and each change copies the whole form into the
        // shared model.
        val textWatcher = object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setModelDetails()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }

        val nameInput = findViewById<EditText>(R.id.climb_name)
        // Text is set before the watcher is attached, so filling the field does not run
        // setModelDetails while climbDescriptionEditText and climbIsDraftSwitch are still unset
        // lateinit fields.
        nameInput.setText(viewModel.name)
        nameInput.addTextChangedListener(textWatcher)
        climbNameEditText = nameInput

        val descriptionInput = findViewById<EditText>(R.id.climb_description)
        descriptionInput.setText(viewModel.description)
        descriptionInput.addTextChangedListener(textWatcher)
        climbDescriptionEditText = descriptionInput

        val isDraftDescription = findViewById<TextView>(R.id.is_draft_description)
        isDraftDescription.text = resources.getString(viewModel.youCanEditYourDraft)

        val isDraftSwitch = findViewById<SwitchCompat>(R.id.climb_is_draft)
        // Same order as the text fields: the initial state goes in before the listener, so no
        // early setModelDetails runs.
        isDraftSwitch.isChecked = viewModel.getIsDraft()
        isDraftSwitch.setOnCheckedChangeListener { _, _ -> setModelDetails() }
        this.climbIsDraftSwitch = isDraftSwitch

        val saveClimb = findViewById<Button>(R.id.save_climb)
        saveClimb.setOnClickListener { onSaveClicked() }
        this.saveClimbButton = saveClimb

        val throbber = findViewById<ProgressBar>(R.id.throbber)
        // The saving LiveData has no value until a save starts, so updateSaving does not run at
        // first and the progress bar must be hidden here.
        throbber.visibility = View.GONE
        this.throbber = throbber
    }

    /**
     * Hides the soft keyboard through the form's window token and pulls focus to the form wrapper,
     * away from the text fields.
     */
    fun clearFocusedTextEdit() {
        val view = formWrapper
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    /**
     * Shows all messages in one dialog, one per line; OK only dismisses it.
     */
    private fun showErrors(errors: List<String>) {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(errors.joinToString("\n"))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
            { _, _ -> })
        alertDialog.show()
    }

    private fun setModelDetails() {
        // The model stores trimmed values while the fields keep what was typed, e.g. "  Crux " is
        // stored as "Crux".
        viewModel.name = climbNameEditText.text.toString().trim()
        viewModel.description = climbDescriptionEditText.text.toString().trim()
        viewModel.setIsDraft(climbIsDraftSwitch.isChecked)
    }

    private fun onSaveClicked(){
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onSaveClicked> BEGIN")

        // Copies the form once more so validation sees its current state; any error returns before
        // saving.
        setModelDetails()
        val errors = viewModel.validationErrorsOnDetails()
        if (errors.size > 0) {
            showErrors(errors)
            return
        }

        clearFocusedTextEdit()
        setClimbDetailsViewModel.saveClimb(viewModel.getClimbDetails())

        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onSaveClicked> END")
    }

    private fun updateSaving(saving: Boolean?) {
        if (saving == true) {
            saveClimbButton.visibility = View.GONE
            throbber.visibility = View.VISIBLE
        } else {
            throbber.visibility = View.GONE
            saveClimbButton.visibility = View.VISIBLE
        }
    }

    /**
     * Only a non-null climb, posted after a successful save, ends the screen; a recreated activity
     * receives the same climb again and finishes too.
     */
    private fun updateClimb(climb: Climb?) {
        if (climb != null) {
            onClimbSaved(climb.uuid)
        }
    }

    private fun updateWarning(warning: String?) {
        // clearWarning posts null, which calls this again, and the early return ignores it.
        // Clearing stops a recreated activity from showing the old warning again.
        if (warning == null) return
        showErrors(listOf(warning))
        setClimbDetailsViewModel.clearWarning()
    }

    private fun onClimbSaved(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onClimbSaved> BEGIN climbbUUID is $climbUUID.")
        // The caller gets RESULT_OK with the saved climb's UUID under "climbUUID", the same key
        // SetClimbHoldsActivity returns.
        val data = Intent()
        data.putExtra("climbUUID", climbUUID)
        setResult(Activity.RESULT_OK, data)
        finish()

        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsActivity><onClimbSaved> END")
    }
}
