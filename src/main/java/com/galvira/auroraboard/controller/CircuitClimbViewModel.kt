/*
 * Keeps the list of circuits a climb can belong to, with a selected flag for each, and writes the
 * chosen set back for the climb. load() reads all circuits and the climb's own circuits on a
 * worker thread, then posts the sorted items to the main thread and sets LOADED. save() takes a
 * snapshot of the selected uuids, sets SAVING and saves on a worker thread with this object as the
 * callback. Each state change after worker-thread work is posted to the main looper, because
 * LiveData.setValue must run on the main thread.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerItemView
import java.util.Locale

class CircuitClimbViewModel(val climbUUID: String) :
    ViewModel(), SaveClimbCircuitsCallbacks {

    enum class State {
        INITIAL, LOADING, LOADED, SAVING, SAVED, SAVE_FAILED
    }

    inner class Item(private val label: CircuitDetails, override var selected: Boolean) : CircuitPickerItemView.Item {
        fun getUuid(): String = label.uuid
        override val name: String get() = label.name
        override val color: String get() = label.color
        fun toCircuitDetails(): CircuitDetails = label
    }

    val state = MutableLiveData(State.INITIAL)

    private var initialItems: List<Item> = listOf()
    var items: List<Item> = listOf()
        private set

    val sortNameHelper: (String) -> String = { it.lowercase(Locale.getDefault()) }

    fun addOrReplace(label: CircuitDetails) {
        // An item that is already listed with the same uuid keeps its selected flag, and a circuit
        // that is not yet listed starts selected.
        val selected = items.firstOrNull { it.getUuid() == label.uuid }?.selected ?: true
        val item = Item(label, selected)
        // The old entry is dropped and the list is sorted again by lower-cased name, so a renamed
        // circuit moves to its new place; for example, renaming "beta" to "Zed" puts it after
        // "alpha".
        items = items.filter { it.getUuid() != item.getUuid() }
            .plus(item)
            .sortedBy { sortNameHelper(it.name) }
    }

    fun remove(circuitUUID: String) {
        items = items.filter { it.getUuid() != circuitUUID }
    }

    fun load() {
        // Only the first call loads, and later calls are ignored.
        if (state.value != State.INITIAL) {
            return
        }
        state.value = State.LOADING
        Thread {
            val labels = AllServices.readCircuitDetails()
            val labelUUIDsOnClimb = AllServices.readCircuitDetails(climbUUID)
                .map { it.uuid }
                .toSet()
            val initialItems = labels.map { Item(it, labelUUIDsOnClimb.contains(it.uuid)) }
            val finalItems = labels.sortedBy { sortNameHelper(it.name) }
                .map { Item(it, labelUUIDsOnClimb.contains(it.uuid)) }

            Handler(Looper.getMainLooper()).post {
                this.initialItems = initialItems
                this.items = finalItems
                state.value = State.LOADED
            }
        }.start()
    }

    fun save() {
        state.value = State.SAVING

        // The set is built on the calling thread before the worker starts, so later edits to items
        // do not change what is sent.
        val finalLabelUUIDsOnClimb = items.filter { it.selected }
            .map { it.getUuid() }
            .toSet()

        Thread {
            AllServices.saveClimbCircuits(climbUUID, finalLabelUUIDsOnClimb, this)
        }.start()
    }

    override fun onSaveClimbCircuitsSuccess() {
        Handler(Looper.getMainLooper()).post { state.value = State.SAVED }
    }

    override fun onSaveClimbCircuitsFailure() {
        Handler(Looper.getMainLooper()).post { state.value = State.SAVE_FAILED }
    }

    fun clearFailure() {
        // Puts the state back to LOADED so the screen leaves SAVE_FAILED while the current items
        // stay in place.
        state.value = State.LOADED
    }

    /**
     * Builds the view model by reflection, so modelClass must have a public constructor that takes
     * one String; CircuitClimbViewModel has one.
     */
    class Factory(val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java).newInstance(climbUUID)
        }
    }

}
