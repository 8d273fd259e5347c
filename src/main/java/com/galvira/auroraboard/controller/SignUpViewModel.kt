/*
 * Drives a sign-up screen as a small state machine: submit moves the state to SAVING and runs the
 * sign-up call on a new thread. The SignUpCallbacks methods then move it to COMPLETE, to INITIAL
 * with field errors, to TOO_MANY_REQUESTS or to FAILED. The UI observes state and reads
 * validationErrors when the state changes, and clearFailure returns the state to INITIAL after a
 * failure has been shown.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.SignUpValidationErrors
import com.galvira.auroraboard.remote.SignUpCallbacks
import com.galvira.auroraboard.service.AllServices

internal class SignUpViewModel : ViewModel(), SignUpCallbacks {
    enum class State {
        INITIAL,
        SAVING,
        COMPLETE,
        TOO_MANY_REQUESTS,
        FAILED
    }

    /**
     * Builds the view model by reflection through its public no-argument constructor, so it works
     * only for classes that have one, as SignUpViewModel does.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state
    /**
     * Not observable itself; the UI learns of new errors only through the state change that
     * follows them.
     */
    var validationErrors: SignUpValidationErrors = SignUpValidationErrors()
        private set

    fun clearFailure() {
        _state.value = State.INITIAL
    }

    fun submit(signUpDetails: SignUpDetails) {
        // Errors from an earlier attempt are dropped first so they are not shown against changed
        // input.
        validationErrors = SignUpValidationErrors()
        _state.value = State.SAVING
        // The result may come back on this worker thread, so each callback below posts its
        // LiveData change to the main looper, where setting value is allowed.
        Thread(Runnable { AllServices.signUp(signUpDetails, this) }).start()
    }

    override fun onSignUpSuccess(session: Session) {
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpSuccess> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // The session is saved before COMPLETE is published, so an observer reacting to
            // COMPLETE runs after the save call.
            AllServices.saveSessionLocally(session)
            _state.value = State.COMPLETE
        }
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpSuccess> END")
    }

    override fun onSignUpValidationErrors(errors: SignUpValidationErrors) {
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpValidationErrors> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // Errors are stored before the state changes so an observer of INITIAL reads the new
            // errors, not the empty ones from submit.
            validationErrors = errors
            _state.value = State.INITIAL
        }
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpValidationErrors> END")
    }

    override fun onSignUpTooManyRequests() {
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpTooManyRequests> BEGIN")
        Handler(Looper.getMainLooper()).post { _state.value = State.TOO_MANY_REQUESTS }
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpTooManyRequests> END")
    }

    override fun onSignUpFailure() {
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpFailure> BEGIN")
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
        Log.d("<AuroraBoard>", "<SignUpViewModel><onSignUpFailure> END")
    }
}
