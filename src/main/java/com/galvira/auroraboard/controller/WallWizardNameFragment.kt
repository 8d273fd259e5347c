/*
 * Collects the wall's name as a wizard step and drives wall creation. onCreateView builds the
 * layout and binds the views. onActivityCreated then fills the field from the shared viewModel,
 * turns off the wizard's next control, and starts observing the state and the name error. Tapping
 * save stores the trimmed text and calls createWall. The observed state then swaps the save button
 * for a progress view and, on COMPLETE, notifies the hosting activity.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.galvira.auroraboard.R
import com.galvira.auroraboard.viewmodel.WallWizardState

class WallWizardNameFragment : WallWizardStepFragment() {
    /**
     * These are bound in onCreateView, and reading any of them before then throws because they are
     * lateinit.
     */
    private lateinit var nameEditText: EditText
    private lateinit var nameErrorTextView: TextView
    private lateinit var saveButton: View
    private lateinit var saveProgress: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wall_wizard_name, container, false)

        this.nameEditText = view.findViewById(R.id.name_edit_text)
        this.nameErrorTextView = view.findViewById(R.id.name_error_text_view)

        this.saveButton = view.findViewById(R.id.save_button)
        this.saveProgress = view.findViewById(R.id.save_progress)

        this.saveButton.setOnClickListener { onSaveClicked() }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Prefills the field from the view model, so returning to this step shows the name already
        // entered.
        nameEditText.setText(viewModel.getName())

        // This step finishes through its own save button, so the generic next control stays
        // disabled.
        viewModel.setNextEnabled(false)

        // Both observers are registered with this fragment as owner, and updateState also accepts
        // a null state.
        viewModel.observeState(this, Observer { updateState(it) })
        viewModel.observeNameErrorMessage(this, Observer { updateNameErrorMessage(it) })
    }

    private fun onSaveClicked() {
        // Trimmed so leading and trailing spaces never reach the stored name; setName runs before
        // createWall.
        viewModel.setName(this.nameEditText.text.toString().trim())
        viewModel.createWall()
    }

    private fun updateState(state: WallWizardState?) {
        when (state) {
            // A null state is treated like NORMAL, so the save button shows.
            null, WallWizardState.NORMAL -> {
                saveProgress.visibility = View.GONE
                saveButton.visibility = View.VISIBLE
            }
            WallWizardState.SAVING -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.VISIBLE
            }
            // Both controls are hidden, and the as? cast skips the callback when the activity is
            // not a WallWizardHost or is detached.
            WallWizardState.COMPLETE -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.GONE

                (activity as? WallWizardHost)?.createWallCompleted()
            }
            else -> {
                // Any other enum value ends up here and crashes instead of leaving the controls in
                // an unknown layout.
                throw IllegalStateException("Sign in unsupported state $state")
            }
        }
    }

    private fun updateNameErrorMessage(nameErrorMessage: String?) {
        // Null and empty both hide the error line and clear its text.
        if (nameErrorMessage == null || nameErrorMessage == "") {
            this.nameErrorTextView.text = ""
            this.nameErrorTextView.visibility = View.GONE
        } else {
            this.nameErrorTextView.text = nameErrorMessage
            this.nameErrorTextView.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Attaches an empty argument bundle, so no parameters are passed.
         */
        fun newInstance(): Fragment {
            return WallWizardNameFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
