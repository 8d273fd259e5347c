/*
 * Runs a sign-in request on a worker thread and reports its outcome as LiveData. submit clears old
 * validation errors, sets SAVING and calls AllServices.signIn with this object as the callbacks.
 * Each callback posts its result to the main looper. On success the session is stored locally,
 * then the state becomes COMPLETE. Validation errors are kept for the form and the state goes back
 * to INITIAL. Rate limiting and other failures each get their own state.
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
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignInValidationErrors
import com.galvira.auroraboard.remote.SignInCallbacks
import com.galvira.auroraboard.service.AllServices

internal class SignInViewModel : ViewModel(), SignInCallbacks {
    enum class State {
        INITIAL, SAVING, COMPLETE, TOO_MANY_REQUESTS, FAILED
    }

    val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Holds the field errors from the last validation callback. submit resets it to empty so that
     * errors from an earlier attempt do not carry over.
     */
    var validationErrors: SignInValidationErrors = SignInValidationErrors()
        private set

    fun clearFailure() {
        _state.value = State.INITIAL
    }

    fun submit(signInDetails: SignInDetails) {
        validationErrors = SignInValidationErrors()
        _state.value = State.SAVING
        Thread {
            AllServices.signIn(signInDetails, this)
        }.start()
    }

    override fun onSignInSuccess(session: Session) {
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInSuccess> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // The session is stored before COMPLETE is set, so an observer reacting to COMPLETE
            // finds it already saved.
            AllServices.saveSessionLocally(session)
            _state.value = State.COMPLETE
        }
        // This END log can print before the posted block runs, because post only queues the block.
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInSuccess> END")
    }

    override fun onSignInValidationErrors(errors: SignInValidationErrors) {
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInValidationErrors> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // The errors are assigned before the state changes, so observers seeing INITIAL read
            // the new errors.
            validationErrors = errors
            _state.value = State.INITIAL
        }
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInValidationErrors> END")
    }

    override fun onSignInTooManyRequests() {
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInTooManyRequests> BEGIN")
        Handler(Looper.getMainLooper()).post {
            _state.value = State.TOO_MANY_REQUESTS
        }
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInTooManyRequests> END")
    }

    override fun onSignInFailure() {
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInFailure> BEGIN")
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
        Log.d("<AuroraBoard>", "<SignInViewModel><onSignInFailure> END")
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Calls the no-argument constructor by reflection, so this works only for ViewModel
            // classes that have one.
            return modelClass.getConstructor().newInstance()
        }
    }
}
