/*
 * Runs a bid save off the main thread and reports its progress as LiveData. save sets SAVING and
 * starts a thread that calls AllServices.saveBid with this object as the callbacks. Each callback
 * posts SAVED or FAILED back to the main looper.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices
import org.json.JSONObject

internal class QuickLogBidViewModel : ViewModel(), SaveBidCallbacks {

    enum class State { INITIAL, SAVING, SAVED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun save(details: BidDetails) {
        // A second save while one is running is ignored, so a double tap starts only one thread.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        Thread {
            AllServices.saveBid(details, this)
        }.start()
    }

    override fun onSaveBidSuccess(sync2Data: JSONObject) {
        // Setting LiveData.value is only allowed on the main thread, and this callback may arrive
        // on the worker thread, so the update is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveBidUnauthorized() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    override fun onSaveBidException() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    /**
     * Returns to INITIAL without checking the current state, so the UI can leave FAILED.
     */
    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory : ViewModelProvider.Factory {
        /**
         * Calls the no-argument constructor by reflection, so this works only for ViewModel
         * classes that have one.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor().newInstance()
    }
}
