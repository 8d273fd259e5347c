/*
 * Runs the circuit delisting for one UUID and reports its progress as LiveData: delist() sets
 * SAVING and calls the service on a new thread, then the success or failure callback moves the
 * state to SAVED or FAILED.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

internal class DelistCircuitViewModel(val circuitUUID: String) : ViewModel(), DelistCircuitCallbacks {
    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED,
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun delist() {
        // Set on the caller's thread before the worker starts; assigning a LiveData value must
        // happen on the main thread.
        _state.value = State.SAVING

        // The service call runs off the main thread; callbacks post back to it.
        val thread = Thread {
            AllServices.delistCircuit(circuitUUID, this)
        }
        thread.start()
    }

    override fun onDelistCircuitSuccess() {
        Handler(Looper.getMainLooper()).post { _state.value = State.SAVED }
    }

    override fun onDelistCircuitFailure() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory(val circuitUUID: String) : ViewModelProvider.Factory {
        /**
         * Reflectively calls the view model's String constructor; a class without one fails with
         * NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.getConstructor(String::class.java).newInstance(circuitUUID)
    }
}
