/*
 * Holds the delist state for one bid and runs the remote call off the main thread. delist() sets
 * SAVING and starts a thread that calls AllServices.delistBid, passing this object as the
 * callbacks. Each callback posts to the main looper, because LiveData's value setter must run on
 * the main thread. Success leads to SAVED, unauthorized and exception both lead to FAILED, and
 * clearFailed() returns to INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.service.AllServices
import org.json.JSONObject

internal class DelistBidViewModel(val bidUUID: String) : ViewModel(), DelistBidCallbacks {

    class Factory(val bidUUID: String) : ViewModelProvider.Factory {
        /**
         * Uses reflection, so the requested class needs a public constructor that takes a single
         * String; otherwise getConstructor throws NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java).newInstance(bidUUID)
        }
    }

    enum class State {
        INITIAL, SAVING, SAVED, FAILED
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun delist() {
        _state.value = State.SAVING
        Thread {
            AllServices.delistBid(bidUUID, this)
        }.start()
    }

    /**
     * The returned data is not used; only the state changes.
     */
    override fun onDelistBidSuccess(sync2Data: JSONObject) {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onDelistBidUnauthorized() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    override fun onDelistBidException() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }
}
