/*
 * Holds the circuit fields being edited and drives saving through a four-value state exposed as
 * LiveData. save() builds a CircuitDetails, which needs a non-empty name. It then sets SAVING and
 * calls AllServices.saveCircuit on a new thread, passing itself as the callback. The success and
 * failure callbacks post back to the main looper, store the result and move the state to SAVED or
 * FAILED. Factory creates the view model from a CircuitDetails through the secondary constructor.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.service.AllServices

internal class EditCircuitViewModel(
    var uuid: String,
    private var _name: String,
    private var _description: String,
    private var _color: String,
    private var _isPublic: Boolean
) : ViewModel(), SaveCircuitCallbacks {
    var name: String
        get() = _name
        set(value) {
            _name = value
        }

    var description: String
        get() = _description
        set(value) {
            _description = value
        }

    var color: String
        get() = _color
        set(value) {
            _color = value
        }

    var isPublic: Boolean
        get() = _isPublic
        set(value) {
            _isPublic = value
        }

    var savedDetails: CircuitDetails? = null

        private set

    enum class State {
        INITIAL,
        SAVING,
        SAVED,
        FAILED
    }

    /**
     * Starts at INITIAL. It is only set on the main thread, directly or from posted callbacks,
     * because MutableLiveData's value setter must run on the main thread.
     */
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State>
        get() {
            return _state
        }

    constructor(label: CircuitDetails)
            : this(
        label.uuid,
        label.name,
        label.description,
        label.color,
        label.isPublic
    )

    fun toCircuitDetails(): CircuitDetails? {
        // Returns null for an empty name, which disables Save and makes save() do nothing; the
        // activity trims the name, so a name of only whitespace also counts as empty.
        if (name != "") {
            return CircuitDetails(
                uuid,
                name,
                description,
                color,
                isPublic
            )
        } else {
            return null
        }
    }

    fun done(): Boolean {
        return toCircuitDetails() != null
    }

    fun save() {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><save> BEGIN")
        // A second call during SAVING starts no new request.
        if (_state.value == State.SAVING) {
            return
        }
        val circuit = toCircuitDetails()
        if (circuit === null) {
            return
        }
        _state.value = State.SAVING

        // The service call runs off the main thread. Its callbacks may arrive on any thread, so
        // both post their state changes to the main looper.
        object : Thread() {
            override fun run() {
                // Background work goes here.
                AllServices.saveCircuit(circuit, this@EditCircuitViewModel)
            }
        }.start()

        Log.d("<AuroraBoard>", "<EditCircuitViewModel><save> END")
    }

    override fun onSaveCircuitSuccess(details: CircuitDetails) {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><onSaveCircuitSuccess> BEGIN")
        // Setting savedDetails before SAVED means observers that see SAVED also find the details.
        Handler(Looper.getMainLooper()).post {
            savedDetails = details
            _state.value = State.SAVED
        }
    }

    override fun onSaveCircuitFailure() {
        Log.d("<AuroraBoard>", "<EditCircuitViewModel><onSaveCircuitFailure> BEGIN")
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    /**
     * The activity calls this after showing the failure alert, so a later update does not show the
     * alert again.
     */
    fun clearFailed() {
        _state.value = State.INITIAL
    }

    internal class Factory(
        val label: CircuitDetails
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection finds the public constructor that takes a CircuitDetails. The cast is
            // unchecked, and a modelClass without such a constructor throws NoSuchMethodException.
            return modelClass.getConstructor(CircuitDetails::class.java).newInstance(label)
        }
    }
}
