/*
 * Loads the workout templates for one wall on a worker thread and reports progress through a
 * LiveData state. load marks LOADING and hands this object to AllServices.readWorkoutTemplates as
 * its callback receiver, and each callback posts its result back to the main looper, where the
 * list and state are updated. Factory builds the view model by reflection from the wall it holds.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.remote.ReadWorkoutTemplatesCallbacks
import com.galvira.auroraboard.service.AllServices

internal class WorkoutTemplatesViewModel(val wall: Wall): ViewModel(), ReadWorkoutTemplatesCallbacks {

    internal enum class State { INITIAL, LOADING, LOADED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    private var _templates = listOf<WorkoutTemplate>()
    val templates: List<WorkoutTemplate> get() { return this._templates }

    /**
     * Sets LOADED without touching templates, so after a failure the list still holds the last
     * successful result, or is empty if none arrived.
     */
    fun clearError() { this._state.value = State.LOADED }

    fun load() {
        // A second call while a read is running returns early, so only one worker thread is
        // started per load.
        if (this._state.value == State.LOADING) { return }
        this._state.value = State.LOADING
        // Results arrive through the callbacks below and are applied on the main thread.
        Thread { AllServices.readWorkoutTemplates(this.wall, this) }.start()
    }

    override fun onReadWorkoutTemplatesSuccess(templates: List<WorkoutTemplate>) {
        // Posting to the main looper keeps both writes on the main thread, where LiveData's value
        // setter must be called.
        Handler(Looper.getMainLooper()).post {
            // The list is stored before the state changes, so observers reacting to LOADED read
            // the new templates.
            _templates = templates
            _state.value = State.LOADED
        }
    }

    override fun onReadWorkoutTemplatesFailure() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    class Factory(private val wall: Wall): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // modelClass must have a public constructor taking exactly one Wall; otherwise
            // getConstructor throws NoSuchMethodException.
            val constructor = modelClass.getConstructor(Wall::class.java)
            return constructor.newInstance(this.wall)
        }
    }
}
