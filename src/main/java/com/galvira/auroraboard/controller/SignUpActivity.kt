/*
 * Collects a username, password and email address from the sign-up form, passes them to a
 * SignUpViewModel, and shows the view model's observed output on screen. onCreate binds the views
 * and routes the sign-up button and the keyboard done action on the email field to submit. It
 * sends the sign-in button to the sign-in screen, then gets the view model, initializes it and
 * registers observers for state, session and four error-message streams. State swaps the button
 * for a progress indicator, field errors show or hide their labels, an unexpected error opens a
 * dialog, and a non-null session moves on to the sync screen.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.viewmodel.SignUpState
import com.galvira.auroraboard.viewmodel.SignUpViewModel
import com.galvira.auroraboard.viewmodel.StdSignUpViewModel

class SignUpActivity : AppCompatActivity() {
    private lateinit var usernameEditText: EditText
    private lateinit var usernameErrorTextView: TextView
    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var emailAddressEditText: EditText
    private lateinit var emailAddressErrorTextView: TextView
    private lateinit var signUpButton: View
    private lateinit var signUpProgress: View
    private lateinit var signUpProgressTextView: TextView

    private lateinit var viewModel: SignUpViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        usernameEditText = findViewById(R.id.username_edit_text)
        usernameErrorTextView = findViewById(R.id.username_error_text_view)

        passwordEditText = findViewById(R.id.password_edit_text)
        passwordErrorTextView = findViewById(R.id.password_error_text_view)

        emailAddressEditText = findViewById(R.id.email_address_edit_text)
        emailAddressErrorTextView = findViewById(R.id.email_address_error_text_view)

        signUpButton = findViewById<Button>(R.id.sign_up_button)
        signUpProgress = findViewById(R.id.sign_up_progress)
        signUpProgressTextView = findViewById(R.id.sign_up_progress_text_view)
        // Email is the last field, so pressing done there submits like the button does; returning
        // false leaves the editor action unconsumed.
        emailAddressEditText.setOnEditorActionListener { _, actionId, _ ->
            if ((actionId == IME_ACTION_DONE)) {
                onSignUpButtonClicked()
            }
            false
        }
        signUpButton.setOnClickListener {
            onSignUpButtonClicked()
        }
        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            onSignInButtonClicked()
        }

        // The provider is scoped to this activity, so a recreated activity gets the same
        // StdSignUpViewModel back and init runs again on each onCreate.
        val model = ViewModelProvider(this).get(StdSignUpViewModel::class.java)
        viewModel = model
        // The view model is initialized with the shared syncer and string resources before any
        // observer is attached, and before a click can call signUp.
        model.init(SignUpInServices.syncer, SignUpInServices.stringResources)
        model.observeState(this) { state -> updateState(state) }
        model.observeSession(this) { session -> updateSession(session) }
        model.observeUsernameErrorMessage(this) { usernameErrorMessage -> updateUsernameErrorMessage(usernameErrorMessage) }
        model.observePasswordErrorMessage(this) { passwordErrorMessage -> updatePasswordErrorMessage(passwordErrorMessage) }
        model.observeEmailAddressErrorMessage(this) { emailAddressErrorMessage -> updateEmailAddressErrorMessage(emailAddressErrorMessage) }
        model.observeUnexpectedErrorMessage(this) { unexpectedErrorMessage -> updateUnexpectedErrorMessage(unexpectedErrorMessage) }
    }

    private fun onSignUpButtonClicked() {
        submit()
    }

    private fun onSignInButtonClicked() {
        startSignInActivity(this)
        finishAffinity() // Clears back stack.
    }

    /**
     * Chooses whether the button or the progress indicator is visible. A null state is treated
     * like NORMAL, so the button is shown before any state arrives.
     */
    private fun updateState(state: SignUpState?) {
        when (state) {
            null, SignUpState.NORMAL -> {
                signUpProgress.visibility = GONE
                signUpButton.visibility = VISIBLE
            }
            SignUpState.SUBMITTING -> {
                signUpButton.visibility = GONE
                signUpProgressTextView.text = getString(R.string.submitting)
                signUpProgress.visibility = VISIBLE
            }
            SignUpState.COMPLETE -> {
                signUpButton.visibility = VISIBLE
                signUpProgress.visibility = GONE
            }
            else -> throw IllegalStateException("Sign up unsupported state $state")
        }
    }

    /**
     * Only a non-null session navigates to the sync screen; null is ignored, so an empty session
     * value leaves the user on this form.
     */
    private fun updateSession(session: Session?) {
        session?.run {
            startSyncActivity(this@SignUpActivity)
            finishAffinity() // Clears back stack.
        }
    }

    /**
     * A null or empty message clears the text and hides the label so an old error does not linger;
     * any other string is shown. The password and email handlers below follow the same rule.
     */
    private fun updateUsernameErrorMessage(usernameErrorMessage: String?) {
        when (usernameErrorMessage) {
            null, "" -> {
                usernameErrorTextView.text = ""
                usernameErrorTextView.visibility = GONE
            }
            else -> {
                usernameErrorTextView.text = usernameErrorMessage
                usernameErrorTextView.visibility = VISIBLE
            }
        }
    }

    private fun updatePasswordErrorMessage(passwordErrorMessage: String?) {
        when (passwordErrorMessage) {
            null, "" -> {
                passwordErrorTextView.text = ""
                passwordErrorTextView.visibility = GONE
            }
            else -> {
                passwordErrorTextView.text = passwordErrorMessage
                passwordErrorTextView.visibility = VISIBLE
            }
        }
    }

    private fun updateEmailAddressErrorMessage(emailAddressErrorMessage: String?) {
        when (emailAddressErrorMessage) {
            null, "" -> {
                emailAddressErrorTextView.text = ""
                emailAddressErrorTextView.visibility = GONE
            }
            else -> {
                emailAddressErrorTextView.text = emailAddressErrorMessage
                emailAddressErrorTextView.visibility = VISIBLE
            }
        }
    }

    /**
     * Each non-null message builds and shows a new dialog; pressing OK asks the view model to
     * clear the message, while null does nothing.
     */
    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        if (unexpectedErrorMessage != null) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage(unexpectedErrorMessage)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
                viewModel.clearUnexpectedErrorMessage()
            }
            dialog.show()
        }
    }

    /**
     * Username and email are trimmed of surrounding whitespace, but the password is sent as typed,
     * so for example " pw " keeps its spaces.
     */
    private fun submit() {
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val emailAddress = emailAddressEditText.text.toString().trim()
        viewModel.signUp(
            SignUpDetails(username, password, emailAddress)
        )
    }
}
