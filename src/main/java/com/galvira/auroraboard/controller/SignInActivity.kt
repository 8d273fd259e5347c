/*
 * Runs the sign-in screen: it reads the username and password fields, passes them to a sign-in
 * view model, and redraws itself from the state, session and error messages that the view model
 * exposes. Input goes one way, from the button or the keyboard into submit() and then signIn.
 * Results come back only through the observers registered in onCreate. A non-null session opens
 * the sync screen, and the sign-up button opens sign-up; both clear the task behind them. The
 * update methods read the lateinit view fields, so the findViewById calls must stay ahead of the
 * observer registrations.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.viewmodel.SignInState
import com.galvira.auroraboard.viewmodel.SignInViewModel
import com.galvira.auroraboard.viewmodel.StdSignInViewModel

class SignInActivity : AppCompatActivity() {

    /**
     * Typed as the SignInViewModel interface, although onCreate always stores a StdSignInViewModel
     * here; submit and the dialog's OK button call it only through that interface.
     */
    private lateinit var viewModel: SignInViewModel

    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var signInButton: View
    private lateinit var signInProgress: View
    private lateinit var signInProgressTextView: TextView
    private lateinit var usernameEditText: EditText
    private lateinit var usernameErrorTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        usernameEditText = findViewById(R.id.username_edit_text)
        usernameErrorTextView = findViewById(R.id.username_error_text_view)

        passwordEditText = findViewById(R.id.password_edit_text)
        passwordErrorTextView = findViewById(R.id.password_error_text_view)

        signInButton = findViewById(R.id.sign_in_button)
        signInProgress = findViewById(R.id.sign_in_progress)
        signInProgressTextView = findViewById(R.id.sign_in_progress_text_view)

        // Submit from the keyboard's "done" action without consuming the event
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
            }
            false
        }

        signInButton.setOnClickListener { onSignInButtonClicked() }

        val forgotPasswordButton = findViewById<Button>(R.id.forgot_password_button)
        forgotPasswordButton.setOnClickListener {
            val uri = Uri.parse(getString(R.string.forgot_password_url))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        val signUpButton = findViewById<Button>(R.id.sign_up_button)
        signUpButton.setOnClickListener { onSignUpButtonClicked() }

        // ViewModelProvider keeps this instance across configuration changes, so init runs again
        // on the retained model each time the activity is recreated, for example after a rotation.
        val model = ViewModelProvider(this).get(StdSignInViewModel::class.java)
        viewModel = model
        model.init(SignUpInServices.syncer, SignUpInServices.stringResources)

        model.observeState(this, Observer { state: SignInState? -> updateState(state) })
        model.observeSession(this, Observer { session: Session? -> updateSession(session) })

        model.observeUsernameErrorMessage(
            this,
            Observer { usernameErrorMessage: String? -> updateUsernameErrorMessage(usernameErrorMessage) })
        model.observePasswordErrorMessage(
            this,
            Observer { passwordErrorMessage: String? -> updatePasswordErrorMessage(passwordErrorMessage) })
        model.observeUnexpectedErrorMessage(
            this,
            Observer { unexpectedErrorMessage: String? -> updateUnexpectedErrorMessage(unexpectedErrorMessage) })
    }

    private fun onSignInButtonClicked() {
        submit()
    }

    private fun onSignUpButtonClicked() {
        startSignUpActivity(this)
        // Closes this activity and those below it in the task with the same affinity, so pressing
        // back from sign-up does not return to sign-in.
        finishAffinity()
    }

    /**
     * Null is handled the same as NORMAL. COMPLETE also shows the button, because finishing is
     * left to the session observer. Any other value throws, so a new SignInState constant needs
     * its own branch here.
     */
    private fun updateState(state: SignInState?) {
        if (state == null || state == SignInState.NORMAL) {
            signInProgress.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
        } else if (state == SignInState.SUBMITTING) {
            signInButton.visibility = View.GONE
            signInProgressTextView.text = getString(R.string.submitting)
            signInProgress.visibility = View.VISIBLE
        } else if (state == SignInState.COMPLETE) {
            signInButton.visibility = View.VISIBLE
            signInProgress.visibility = View.GONE
        } else {
            throw IllegalStateException("Sign in unsupported state $state")
        }
    }

    /**
     * A null session is ignored. The first non-null session leaves the screen and closes the task
     * beneath it.
     */
    private fun updateSession(session: Session?) {
        if (session != null) {
            startSyncActivity(this)
            finishAffinity()
        }
    }

    /**
     * Null and empty messages both hide the label. GONE rather than INVISIBLE lets the layout
     * close the gap.
     */
    private fun updateUsernameErrorMessage(usernameErrorMessage: String?) {
        if (usernameErrorMessage == null || usernameErrorMessage == "") {
            usernameErrorTextView.text = ""
            usernameErrorTextView.visibility = View.GONE
        } else {
            usernameErrorTextView.text = usernameErrorMessage
            usernameErrorTextView.visibility = View.VISIBLE
        }
    }

    private fun updatePasswordErrorMessage(passwordErrorMessage: String?) {
        if (passwordErrorMessage == null || passwordErrorMessage == "") {
            passwordErrorTextView.text = ""
            passwordErrorTextView.visibility = View.GONE
        } else {
            passwordErrorTextView.text = passwordErrorMessage
            passwordErrorTextView.visibility = View.VISIBLE
        }
    }

    /**
     * A null value means there is nothing to report, so no dialog is built.
     */
    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        if (unexpectedErrorMessage == null) {
            return
        }

        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle("Alert")
        dialog.setMessage(unexpectedErrorMessage)
        // Only this OK button clears the message in the view model. Closing the dialog another
        // way, such as with back, does not call clearUnexpectedErrorMessage.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
            viewModel.clearUnexpectedErrorMessage()
        }
        dialog.show()
    }

    private fun submit() {
        // Only the username is trimmed, so " alice " is sent as "alice", while leading or trailing
        // spaces in a password are kept.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        viewModel.signIn(SignInDetails(username, password))
    }
}

/**
 * Adds no intent flags; the new activity opens in whatever task the given context starts it in.
 */
fun startSignInActivity(context: Context) {
    val intent = Intent(context, SignInActivity::class.java)
    context.startActivity(intent)
}
