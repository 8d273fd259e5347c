/*
 * Saves an ascent on a worker thread and publishes INITIAL, SAVING, SAVED or FAILED. The
 * SaveAscentCallbacks methods post the outcome to the main looper, and clearFailed returns to
 * INITIAL.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

internal class QuickLogAscentViewModel : ViewModel(), SaveAscentCallbacks {
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun save(details: AscentDetails) {
        // A call during SAVING is ignored, so when calls come from the main thread a double tap
        // saves only once.
        if (_state.value == State.SAVING) {
            return
        }
        _state.value = State.SAVING
        // Passes this as the callbacks, so AllServices.saveAscent reports back through
        // onSaveAscentSuccess or onSaveAscentFailure.
        val task = Runnable { AllServices.saveAscent(details, this) }
        Thread(task).start()
    }

    override fun onSaveAscentSuccess(ascentDetails: AscentDetails) {
        // Posted to the main looper because this callback can run on the worker thread, and
        // LiveData values are set on the main thread.
        Handler(Looper.getMainLooper()).post { _state.value = State.SAVED }
    }

    /**
     * Every failure becomes FAILED; observers cannot tell causes apart.
     */
    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    class Factory : ViewModelProvider.Factory {
        // Instantiates the requested ViewModel through its no-argument constructor
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED,
    }
}
