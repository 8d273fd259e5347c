/*
 * Shows a form where the user types a password and turns on a confirmation switch before asking
 * DeleteUserViewModel to delete the account. Each UI event writes its value into the view model
 * and then calls update(), which redraws the whole screen from the view model's fields and state.
 * The LiveData observer also calls update() whenever the background request posts DELETING,
 * DELETED, INVALID or FAILED. The view model is built lazily from the "userID" and "username"
 * arguments, and the lateinit views must be assigned in onCreateView before update() runs.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.applyStatusBarInset

// Class that displays the UI for deleting the user account.
class DeleteUserFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    // ViewModel
    private val viewModel: DeleteUserViewModel by lazy {
        // The cast throws if the fragment has no arguments. A missing "userID" reads as 0, and a
        // missing "username" becomes "".
        val arguments = arguments as Bundle
        val factory = DeleteUserViewModel.Factory(arguments.getInt("userID"),
            arguments.getString("username") ?: "")
        // The provider is scoped to this fragment, so it returns the existing view model after a
        // configuration change. The password, switch value and state survive, and the factory is
        // used only for the first creation.
        ViewModelProvider(this, factory).get(DeleteUserViewModel::class.java)
    }

    // Handle to UI components.
    private lateinit var passwordEditText: EditText
    private lateinit var passwordInvalidTextView: TextView
    private lateinit var confirmSwitch: SwitchCompat
    private lateinit var submitButton: Button
    private lateinit var spinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData delivers only once the fragment is at least STARTED, which comes after
        // onCreateView has assigned the views that update() touches.
        viewModel.state.observe(this) {
            update()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_delete_user, container, false)

        // Set up the Toolbar as the ActionBar.
        val actionBarToolbar: Toolbar = view.findViewById(R.id.toolbar)
        applyStatusBarInset(actionBarToolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(actionBarToolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Fill username in header text.
        val introductionTextView: TextView = view.findViewById(R.id.introduction)
        // The username fills the placeholder in the string resource.
        introductionTextView.text = resources.getString(R.string.delete_user_introduction, viewModel.username)

        // Handle password changes (no need to handle focus changes).
        passwordEditText = view.findViewById(R.id.password)
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit copies the full text into the view model before redrawing, so the
                // submit button's enabled state follows the field as the user types.
                onPasswordChanged()
            }
        })

        passwordInvalidTextView = view.findViewById(R.id.invalid_password)

        // Confirmation switch.
        confirmSwitch = view.findViewById(R.id.confirm)
        // The fragment itself is the listener, and onCheckedChanged filters by the source view.
        confirmSwitch.setOnCheckedChangeListener(this)

        // Submit button.
        submitButton = view.findViewById(R.id.submit)
        submitButton.setOnClickListener({
            onSubmitButtonClicked()
        })

        // Spinner.
        spinner = view.findViewById(R.id.spinner)

        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<DeleteUserFragment><onResume> BEGIN")
        super.onResume()
        // Redraws from the current view model state whenever the fragment comes back to the
        // foreground.
        update()
        Log.d("<AuroraBoard>", "<DeleteUserFragment><onResume> END")
    }

    // Update the UI according to the state of the view model.
    private fun update() {
        Log.d("<AuroraBoard>", "<DeleteUserFragment><update> BEGIN")

        // If user was correctly deleted, move to the authentication screen.
        if (viewModel.state.value == DeleteUserViewModel.State.DELETED) {
            Log.d("<AuroraBoard>", "<DeleteUserFragment><update> User deleted")
            val context = requireContext()
            startAuthActivity(context)

            // Destroy all running activities.
            val activity = requireActivity()
            // Finishes this activity and the activities below it in the task with the same
            // affinity. The return that follows skips touching views that are being torn down.
            activity.finishAffinity()

            Log.d("<AuroraBoard>", "<DeleteUserFragment><update> END 100")
            return
        }

        // Update spinner/button.
        if (viewModel.state.value == DeleteUserViewModel.State.DELETING) {
            // Hiding the button while DELETING stops repeat taps. submit() also ignores calls in
            // that state.
            submitButton.visibility = View.GONE
            spinner.visibility = View.VISIBLE
        } else {
            // The button is enabled only when the password is non-empty and the switch is on. For
            // example, "abc" with the switch off leaves it disabled.
            submitButton.isEnabled = viewModel.isFormFilled()
            submitButton.visibility = View.VISIBLE
            spinner.visibility = View.GONE
        }

        // Password validation messages.
        if (viewModel.validationErrors.password.size > 0) {
            passwordInvalidTextView.visibility = View.VISIBLE
        } else {
            passwordInvalidTextView.visibility = View.GONE
        }

        // Alert dialog if there was a failure deleting user.
        if (viewModel.state.value == DeleteUserViewModel.State.FAILED) {
            // Build dialog.
            val builder = AlertDialog.Builder(requireContext())
            val dialog: AlertDialog = builder.create()

            dialog.setTitle("Alert")
            dialog.setMessage("Could not delete user.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", { _, _ ->
                // BUTTON_POSITIVE: Do nothing.
            })

            // clearFailure() sets INITIAL, which notifies the observer and re-enters update()
            // without the FAILED branch. The alert therefore appears once per failure and not
            // again on a later resume.
            dialog.show()

            // Reset view model state to not show failure alert again.
            viewModel.clearFailure()
        }

        Log.d("<AuroraBoard>", "<DeleteUserFragment><update> END")
    }

    /*
     * UI event callbacks
     */

    // Pick up any changes in the password text field.
    private fun onPasswordChanged() {
        viewModel.password = passwordEditText.text.toString()
        update()
    }

    // Handle changes in switch.
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Log.d("<AuroraBoard>", "<DeleteUserFragment><onCheckedChanged> BEGIN")

        if (buttonView == confirmSwitch) {
            viewModel.confirm = isChecked
            update()
        }

        Log.d("<AuroraBoard>", "<DeleteUserFragment><onCheckedChanged> END")
    }

    // Submit button callback.
    private fun onSubmitButtonClicked() {
        Log.d("<AuroraBoard>", "<DeleteUserFragment><onSubmitButtonClicked> BEGIN")
        // The view model sends the request on a background thread, and the outcome comes back
        // through the state observer.
        viewModel.submit()
        Log.d("<AuroraBoard>", "<DeleteUserFragment><onSubmitButtonClicked> END")
    }
}
