/*
 * Runs a sign-up form. The view calls init once with a syncer and a map of string resources, then
 * registers observers for the state, the session and the per-field error messages. signUp clears
 * all error messages, sets the state to SUBMITTING on the calling thread, and calls
 * AllServices.signUp on a new background thread. On success it posts COMPLETE and the returned
 * session. On a ValidationException it posts NORMAL, translates each issue's message through
 * stringResources when a key matches, and sorts it into the username, password, email-address or
 * unexpected message. Any other exception posts NORMAL and a generic unexpected message.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class StdSignUpViewModel : ViewModel(), SignUpViewModel {
    /**
     * Guards init so later calls cannot reset the state or replace the syncer and resources,
     * because the ViewModel can outlive the view that calls init.
     */
    private var isInitialized = false
    private val state = MutableLiveData<SignUpState>()
    private lateinit var syncer: LimitedSyncer
    private val session = MutableLiveData<Session>()
    private val usernameErrorMessage = MutableLiveData<String>()
    private val passwordErrorMessage = MutableLiveData<String>()
    private val emailAddressErrorMessage = MutableLiveData<String>()
    private val unexpectedErrorMessage = MutableLiveData<String>()
    /**
     * Maps a validation message key to display text; it is lateinit, so reading it before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var stringResources: HashMap<String, String>

    override fun init(syncer: LimitedSyncer, stringResources: HashMap<String, String>) {
        if (isInitialized) {
            return
        }
        else {
            isInitialized = true
            // Uses setValue, so init must run on the main thread.
            state.value = SignUpState.NORMAL
            this.syncer = syncer
            this.stringResources = stringResources
        }
    }

    override fun observeState(owner: LifecycleOwner, observer: Observer<SignUpState>) {
        state.observe(owner, observer)
    }

    override fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>) {
        session.observe(owner, observer)
    }

    override fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        usernameErrorMessage.observe(owner, observer)
    }

    override fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        passwordErrorMessage.observe(owner, observer)
    }

    override fun observeEmailAddressErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        emailAddressErrorMessage.observe(owner, observer)
    }

    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }


    private fun clearUsernameErrorMessage() {
        usernameErrorMessage.value = null
    }

    private fun clearPasswordErrorMessage() {
        passwordErrorMessage.value = null
    }

    private fun clearEmailAddressErrorMessage() {
        emailAddressErrorMessage.value = null
    }

    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }

    /**
     * Called at the start of signUp so that messages left from the previous attempt disappear
     * before the new submission.
     */
    private fun clearErrorMessages() {
        clearUsernameErrorMessage()
        clearPasswordErrorMessage()
        clearEmailAddressErrorMessage()
        clearUnexpectedErrorMessage()
    }

    override fun signUp(signUpDetails: SignUpDetails) {
        clearErrorMessages()
        // Set synchronously, so observers see SUBMITTING before the background thread starts.
        state.value = SignUpState.SUBMITTING
        // The service call runs off the main thread, so every LiveData update inside it uses
        // postValue; setValue is only allowed on the main thread.
        Thread {
            try {
                val session = AllServices.signUp(signUpDetails)
                state.postValue(SignUpState.COMPLETE)
                this.session.postValue(session)
            }
            catch (e: ValidationException) {
                state.postValue(SignUpState.NORMAL)
                // mutableSetOf keeps insertion order and drops duplicates, so identical messages
                // for one field appear once, in the order the issues were raised.
                val username = mutableSetOf<String>()
                val password = mutableSetOf<String>()
                val emailAddress = mutableSetOf<String>()
                val unexpected = mutableSetOf<String>()
                for (validationIssue in e.validationIssues) {
                    var message = validationIssue.message
                    // The issue's message is used as a lookup key; when the map has no entry, the
                    // raw message is shown.
                    val resourceMsg = stringResources[message]
                    if (resourceMsg != null) {
                        message = resourceMsg
                    }

                    // The first branch whose isa check is true chooses the bucket; an issue that
                    // matches none of the three classes goes to unexpected.
                    when (true) {
                        validationIssue.isa(UsernameValidationIssue::class) -> username.add(message)
                        validationIssue.isa(PasswordValidationIssue::class) -> password.add(message)
                        validationIssue.isa(EmailAddressValidationIssue::class) -> emailAddress.add(message)
                        else -> unexpected.add(message)
                    }
                }
                // Joins each field's messages with a space, so "A" and "B" become "A B". An empty
                // set posts null, which clears any error that field was showing before.
                usernameErrorMessage.postValue(
                    if (username.size > 0) {
                        username.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
                passwordErrorMessage.postValue(
                    if (password.size > 0) {
                        password.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
                emailAddressErrorMessage.postValue(
                    if (emailAddress.size > 0) {
                        emailAddress.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
                unexpectedErrorMessage.postValue(
                    if (unexpected.size > 0) {
                        unexpected.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
            }
            catch (e: Exception) {
                // Returns the form to NORMAL so it can be submitted again, and shows the
                // exception's toString text.
                state.postValue(SignUpState.NORMAL)
                unexpectedErrorMessage.postValue("Unexpected Exception: ${e.toString()}")
            }
        }.start()
    }

}
