/*
 * Keeps the load state and the fetched beta for one climb and angle across activity re-creation.
 * load moves the state to LOADING and starts a background thread that calls
 * AllServices.readClimbBeta. Each callback posts to the main looper to set beta and then the
 * state, so observers see the new beta when the state changes.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.ClimbBeta
import com.galvira.auroraboard.remote.ReadClimbBetaCallbacks
import com.galvira.auroraboard.service.AllServices

class ClimbBetaViewModel(
    val climbUUID: String,
    val angle: Int,
) : ViewModel() {

    class Factory(
        val climbUUID: String,
        val angle: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Uses reflection to call a (String, Int) constructor; Int::class.java is the primitive
         * int, which matches the Kotlin Int parameter, and a class without that constructor makes
         * this throw.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass
                .getConstructor(String::class.java, Int::class.java)
                .newInstance(climbUUID, angle)
    }

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        UNAUTHORIZED,
        FAILED,
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state
    var beta: ClimbBeta? = null
        private set

    fun load() {
        // Runs at most once per view model; after FAILED or UNAUTHORIZED the state stays where it
        // is and later calls return here.
        if (state.value != State.INITIAL) {
            return
        }
        // Set on the calling thread before the worker starts, since LiveData.setValue must run on
        // the main thread.
        _state.value = State.LOADING
        Thread(object: Runnable {
            override fun run() {
                AllServices.readClimbBeta(climbUUID, object : ReadClimbBetaCallbacks {
                    override fun onReadClimbBetaSuccess(beta: ClimbBeta) {
                        Handler(Looper.getMainLooper()).post {
                            // beta is assigned before the state, so LOADED observers already read
                            // the new beta.
                            this@ClimbBetaViewModel.beta = beta
                            _state.value = State.LOADED
                        }
                    }
                    override fun onReadClimbBetaUnauthorized() {
                        Handler(Looper.getMainLooper()).post {
                            beta = null
                            _state.value = State.UNAUTHORIZED
                        }
                    }
                    override fun onReadClimbBetaException() {
                        Handler(Looper.getMainLooper()).post {
                            beta = null
                            _state.value = State.FAILED
                        }
                    }
                })
            }
        }).start()
    }

}
