/*
 * Runs sign-out off the main thread and publishes its progress as a State: INITIAL to SIGNING_OUT,
 * then SIGNED_OUT or FAILED, with clearFailure taking FAILED back to INITIAL. Results come through
 * the SignOutCallbacks methods, which post to the main looper, where LiveData values are set.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.SignOutCallbacks
import com.galvira.auroraboard.service.AllServices

internal class MoreViewModel : ViewModel(), SignOutCallbacks {
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun clearFailure() {
        _state.value = State.INITIAL
    }

    fun signOut() {
        // A call during SIGNING_OUT is ignored; since the check and the set both happen on the
        // calling main thread, two quick taps start only one sign-out.
        if (_state.value == State.SIGNING_OUT) {
            return
        }
        _state.value = State.SIGNING_OUT
        Thread {
            try {
                AllServices.signOut()
                onSignOutSuccess()
            } catch (e: Exception) {
                onSignOutFailure()
            }
        }.start()
    }

    override fun onSignOutSuccess() {
        Log.d("<AuroraBoard>", "<SignOutViewModel><onSignOutSuccess> BEGIN")
        Handler(Looper.getMainLooper()).post {
            // The selected home tab key and the local session are deleted before SIGNED_OUT is
            // published, so observers reacting to it see them already gone.
            AllServices.deleteHomeSelectedTabKey()
            AllServices.deleteSessionLocally()
            _state.value = State.SIGNED_OUT
        }
        Log.d("<AuroraBoard>", "<SignOutViewModel><onSignOutSuccess> END")
    }

    override fun onSignOutFailure() {
        Log.d("<AuroraBoard>", "<SignOutViewModel><onSignOutFailure> BEGIN")
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
        Log.d("<AuroraBoard>", "<SignOutViewModel><onSignOutFailure> END")
    }

    class Factory : ViewModelProvider.Factory {
        // Instantiates the requested ViewModel through its no-argument constructor
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }

    enum class State {
        INITIAL,
        SIGNING_OUT,
        SIGNED_OUT,
        FAILED,
    }
}
