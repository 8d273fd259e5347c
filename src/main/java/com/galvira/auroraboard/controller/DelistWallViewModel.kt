/*
 * Tracks the delist request for one wall. delist() moves to SAVING and calls
 * AllServices.delistWall on a new thread, passing this object as the callbacks. The callbacks post
 * their state changes to the main looper, because LiveData's value setter needs the main thread.
 * Success leads to SAVED, unauthorized or exception leads to FAILED, and clearFailed() resets to
 * INITIAL for another try.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistWallCallbacks
import com.galvira.auroraboard.service.AllServices
import org.json.JSONObject

internal class DelistWallViewModel(val wallUUID: String) : ViewModel(), DelistWallCallbacks {

    class Factory(val wallUUID: String) : ViewModelProvider.Factory {
        /**
         * Reflective creation needs a public constructor taking one String on the requested class,
         * or getConstructor throws.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java).newInstance(wallUUID)
        }
    }

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun delist() {
        // A call made while a request is in progress returns here, so repeated taps start only one
        // request.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        Thread {
            AllServices.delistWall(wallUUID, this)
        }.start()
    }

    /**
     * The data passed in is ignored; only the state changes.
     */
    override fun onDelistWallSuccess(sync2Data: JSONObject) {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onDelistWallUnauthorized() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    override fun onDelistWallException() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }
}
