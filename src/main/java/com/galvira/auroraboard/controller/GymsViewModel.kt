/*
 * Holds the State of the gym list, starting at INITIAL, and a read-only profile list, declared
 * empty, for GymsFragment to display. clearError moves the State to LOADED, and load returns early
 * once the State has left INITIAL. The Factory builds the model through its no-argument
 * constructor by reflection.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Profile

internal class GymsViewModel : ViewModel() {
    enum class State { INITIAL, LOADING, LOADED, FAILED }



    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }



    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state
    val profiles: List<Profile> = listOf()



    fun clearError() {
        _state.value = State.LOADED
    }

    fun load(context: Context) {
        val state = _state.value
        if (state != State.INITIAL) { return }
    }
}
