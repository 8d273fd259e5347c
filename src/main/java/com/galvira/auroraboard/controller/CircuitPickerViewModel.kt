/*
 * Holds the circuit list and the set of selected circuit UUIDs for the picker, and survives
 * activity recreation. load() reads circuit details once on a worker thread and sorts them by
 * lowercase name. It then publishes the items and the LOADED state on the main thread. Each Item
 * reads and writes its selection directly through the shared UUID set rather than keeping its own
 * flag.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerItemView

internal class CircuitPickerViewModel(selectedUUIDs: Set<String>): ViewModel() {

    val state = MutableLiveData<State>(State.INITIAL)
    var items: List<Item>? = null
        private set

    /**
     * Copied so that toggles never change the caller's set. getSelectedUUIDs returns a fresh copy
     * for the same reason.
     */
    private val selectedUUIDs: MutableSet<String> = selectedUUIDs.toMutableSet()

    fun clearSelectedUUIDs() {
        selectedUUIDs.clear()
    }

    fun getSelectedUUIDs(): Set<String> {
        return selectedUUIDs.toSet()
    }

    fun load() {
        if (state.value != State.INITIAL) {
            return
        }
        state.value = State.LOADING
        Thread {
            val details = AllServices.readCircuitDetails().sortedBy { it.name.lowercase() }
            val items = details.map { Item(it) }
            // items and state are assigned only on the main looper, where the adapter and observer
            // read them, so the worker thread never writes state the UI sees.
            Handler(Looper.getMainLooper()).post {
                this.items = items
                state.value = State.LOADED
            }
        }.start()
    }

    /*
     * ITEM
     */

    inner class Item(private val label: CircuitDetails): CircuitPickerItemView.Item {

        override val name: String
            get() = label.name

        override val color: String
            get() = label.color

        /**
         * Item is an inner class so it can reach the outer selectedUUIDs. Clearing that set
         * therefore deselects every item at once.
         */
        override var selected: Boolean
            get() = selectedUUIDs.contains(label.uuid)
            set(newValue) {
                if (newValue) {
                    selectedUUIDs.add(label.uuid)
                }
                else {
                    selectedUUIDs.remove(label.uuid)
                }
            }
    }

    /**
    * FACTORY
    */

    class Factory(val selectedUUIDs: Set<String>): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflectively calls the one-argument constructor that takes a Set. A model class
            // without such a constructor fails here.
            return modelClass.getConstructor(Set::class.java).newInstance(selectedUUIDs)
        }
    }

    /*
     * STATE
     */

    enum class State {
        INITIAL,
        LOADING,
        LOADED
    }
}
