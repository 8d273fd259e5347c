/*
 * Holds one circuit's climbs for a list screen and a climb pager. load runs the service read on a
 * background thread. The read callbacks post to the main thread, where they rebuild items and
 * publish a State. While editing, items can be reordered or trimmed, and save sends the remaining
 * climb UUIDs back the same way. The selection is an index into the circuit's own climbs, not into
 * items, and it drives the Climb2ViewModel navigation methods. Tags and mirroring are handed to
 * TagStuff and MirrorStuff.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.MirrorStuff
import com.galvira.auroraboard.viewmodel.TagStuff

class CircuitViewModel(val uuid: String) : ViewModel(), ReadCircuitCallbacks, SaveCircuitClimbsCallbacks,
        Climb2ViewModel {

	/**
	 * Observed through state. LOADING and SAVING also guard against starting a second load or save
	 * while one is in flight.
	 */
	enum class State { INITIAL, LOADING, LOADED, NOT_FOUND, LOAD_FAILED, EDITING, SAVING, SAVE_FAILED }

	val circuit: Circuit?
		get() = _circuit

	private var _circuit: Circuit? = null

	private val _state = MutableLiveData<State>(State.INITIAL)

	val state: LiveData<State>
		get() = _state

	/**
	 * Holds an optional Circuit row followed by the circuit's climbs. Moving or removing items
	 * changes only this list and never circuit.climbs.
	 */
	var items: MutableList<Any> = mutableListOf()
		private set

	// 1 when items starts with the circuit itself as a description row, else 0
	var magicOffset: Int = 0
		get() = field
		private set

	/**
	 * An index into circuit.climbs, or null when nothing is selected. Every load callback resets
	 * it to null.
	 */
	private var selectedPosition: Int? = null

	var coveredByClimbFragment = false

	private val tagStuff = TagStuff()

	var requiresDataLoad = true

	/**
	 * Returns to LOADED after a failure and keeps whatever items are already present.
	 */
	fun clearFailure() {
		_state.value = State.LOADED
	}

	fun startEditing() {
		_state.value = State.EDITING
	}

	/**
	 * Positions are indices into items. When the description row is present they are one higher
	 * than the matching circuit.climbs index.
	 */
	fun moveItem(fromPosition: Int, toPosition: Int) {
		val item = items[fromPosition]
		items.removeAt(fromPosition)
		items.add(toPosition, item)
	}

	fun removeItem(index: Int) {
		items.removeAt(index)
	}

	fun save() {
		Log.d("<AuroraBoard>", "<CircuitViewModel><save> BEGIN")
		// A second save while one is running is ignored until a callback moves the state on.
		if (_state.value == State.SAVING) return
		_state.value = State.SAVING
		val climbUUIDs = mutableListOf<String>()
		// Only CircuitClimb entries are sent, so the description row is skipped. The order of
		// items becomes the saved order.
		for (item: Any in items) {
			if (item is CircuitClimb) {
				val climbUUID: String = item.uuid
				Log.d("<AuroraBoard>", "<CircuitViewModel><save> Will save: Climb $climbUUID")
				climbUUIDs.add(climbUUID)
			}
		}
		// The service call runs off the main thread, and its outcome arrives through the
		// SaveCircuitClimbsCallbacks methods below.
		Thread {
			AllServices.saveCircuitClimbs(uuid, climbUUIDs, this)
		}.start()
		Log.d("<AuroraBoard>", "<CircuitViewModel><save> END")
	}

	override fun onSaveCircuitClimbsSuccess() {
		// LiveData.setValue must run on the main thread, so callbacks arriving on the worker
		// thread post their state change to the main looper.
		Handler(Looper.getMainLooper()).post {
			_state.value = State.LOADED
		}
	}

	override fun onSaveCircuitClimbsFailure() {
		Handler(Looper.getMainLooper()).post {
			_state.value = State.SAVE_FAILED
		}
	}

	fun load() {
		Log.d("<AuroraBoard>", "<CircuitViewModel><load> BEGIN")
		if (_state.value == State.LOADING) return
		_state.value = State.LOADING
		Thread {
			AllServices.readCircuit(uuid, this)
		}.start()
		Log.d("<AuroraBoard>", "<CircuitViewModel><load> END")
	}

	override fun onReadCircuitSuccess(circuit: Circuit) {
		Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitSuccess> BEGIN")
		Handler(Looper.getMainLooper()).post {
			_circuit = circuit
			// A fresh list replaces the old one, so any unsaved edits to items are discarded on
			// reload.
			items = mutableListOf()
			if (circuit.description.isNotBlank()) {
				items.add(circuit)
				magicOffset = 1
			} else {
				magicOffset = 0
			}
			items.addAll(circuit.climbs)
			selectedPosition = null
			_state.value = State.LOADED
		}
	}

	override fun onReadCircuitNotFound() {
		Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitNotFound> BEGIN")
		Handler(Looper.getMainLooper()).post {
			_circuit = null
			items = mutableListOf()
			magicOffset = 0
			selectedPosition = null
			_state.value = State.NOT_FOUND
		}
	}

	override fun onReadCircuitFailure() {
		Log.d("<AuroraBoard>", "<CircuitViewModel><onReadCircuitFailure> BEGIN")
		Handler(Looper.getMainLooper()).post {
			_circuit = null
			items = mutableListOf()
			magicOffset = 0
			selectedPosition = null
			_state.value = State.LOAD_FAILED
		}
	}

	override val selectedClimbUUID: String? get() {
		// Returns null for a missing selection, a missing circuit or an index out of range. For
		// example, with 3 climbs an index of 3 gives null.
		val selectedPosition: Int = this.selectedPosition ?: return null
		val circuit: Circuit = _circuit ?: return null
		if (selectedPosition < 0) return null
		if (circuit.climbs.size <= selectedPosition) return null
		return circuit.climbs[selectedPosition].uuid
	}

	override fun selectPreviousClimb(): Boolean {
		val selectedPosition = this.selectedPosition
		if (selectedPosition == null) return false
		return select(selectedPosition - 1)
	}

	override fun selectNextClimb(): Boolean {
		val selectedPosition = this.selectedPosition
		if (selectedPosition == null) return false
		return select(selectedPosition + 1)
	}

	override fun canSetClimb() = false

	/**
	 * Rejects positions outside circuit.climbs and keeps the old selection. With 3 climbs,
	 * select(3) returns false, so selectNextClimb stops at the last climb.
	 */
	fun select(position: Int): Boolean {
		val circuit: Circuit? = _circuit
		if (circuit == null || position < 0 || circuit.climbs.size <= position) return false
		selectedPosition = position
		return true
	}

	override fun addNewlySetClimb(climbUUID: String) {
	}

	override fun canReconfigureWall() = true

	override fun reloadClimb(uuid: String) {
	}

	override fun removeClimb(uuid: String) {
	}

	override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
		tagStuff.observeWarning(owner, observer)
	}

	override fun clearWarning() {
		tagStuff.clearWarning()
	}

	override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
		tagStuff.observeChanged(owner, observer)
	}

	override fun clearChanged() {
		tagStuff.clearChanged()
	}

	override fun toggleTag(entityUUID: String, name: String) {
		tagStuff.toggleTag(entityUUID, name)
	}

	override val mirrored get() = mirrorStuff.mirrored

	override fun toggleMirrored() = mirrorStuff.toggleMirrored()

	override fun getWall2(climb: Climb): Wall? = AllServices.giveMeWallToDisplay(climb)

	override fun goToClimb(climbUUID: String): Boolean {
		val circuit: Circuit = _circuit ?: return false
		// A linear search for the first climb with this UUID. A climb that is not in the loaded
		// circuit leaves position at -1 and returns false.
		var position = -1
		for (i: Int in circuit.climbs.indices) {
			if (circuit.climbs[i].uuid == climbUUID) {
				position = i
				break
			}
		}
		if (position <= -1) return false
		return select(position)
	}

	private val mirrorStuff = MirrorStuff()

	class Factory(
		val uuid: String
	) : ViewModelProvider.Factory {
		// Uses reflection to call a constructor that takes a single String. A model class without
		// one makes getConstructor throw.
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			return modelClass
				.getConstructor(String::class.java)
				.newInstance(uuid)
		}
	}
}
