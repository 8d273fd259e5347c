/*
 * Holds the details of one climb at one angle and reports loading progress through an observable
 * state. The climb and its stats are read lazily on first access, while load reads the climb info
 * once on a background thread and delivers it on the main thread.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.service.AllServices

internal class ClimbInfoViewModel(val climbUUID: String, val angle: Int): ViewModel() {
    enum class State { INITIAL, LOADING, LOADED, FAILED }

    class Factory(val climbUUID: String, val angle: Int): ViewModelProvider.Factory {
        /**
         * Reflectively calls the (String, Int) constructor, so a model class without one makes
         * getConstructor throw.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getConstructor(String::class.java, Int::class.java).newInstance(climbUUID, angle)
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    val climb: Climb? by lazy { AllServices.readClimb(climbUUID) }
    val climbStat: ClimbStat? by lazy { AllServices.readClimbStat(climbUUID, angle) }
    var climbInfo: ClimbInfo? = null
        private set

    fun load() {
        // Only the first call proceeds, and later calls do nothing, even after FAILED.
        if (_state.value != State.INITIAL) { return
        }

        // LiveData's value setter must run on the main thread, so load must be called there.
        _state.value = State.LOADING

        val thread = Thread {
            var climbInfoTemp: ClimbInfo? = null
            var stateTemp = State.FAILED

            try {
                climbInfoTemp = AllServices.readClimbInfo(climbUUID, angle)
                stateTemp = if (climbInfoTemp != null) {
                    State.LOADED
                } else {
                    State.FAILED
                }
            } catch (e: Exception) {
                Log.d("<AuroraBoard>", "<ClimbInfoViewModel><load> Caught exception: $e")
            }

            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // climbInfo is set before state, so an observer reacting to LOADED already sees
                // it.
                climbInfo = climbInfoTemp
                _state.value = stateTemp
            }
        }
        thread.start()
    }
}
