/*
 * Loads one user's beta on a background thread and reports progress through a LiveData state,
 * leaving the result in beta. load moves the state from INITIAL to LOADING, then calls
 * AllServices.readUserBeta off the main thread. Each callback posts back to the main looper to set
 * beta and a final state. No path returns the state to INITIAL, so only the first load call starts
 * a request.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.UserBeta
import com.galvira.auroraboard.remote.ReadUserBetaCallbacks
import com.galvira.auroraboard.service.AllServices

class UserBetaViewModel(
        val userID: Int, val username: String, val isVerified: Boolean)
    : ViewModel() {

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        UNAUTHORIZED,
        FAILED
    }

    /**
     * Calls the (Int, String, Boolean) constructor through reflection; Int::class.java and
     * Boolean::class.java are the primitive types, which match this view model's constructor. A
     * class without such a constructor makes getConstructor throw NoSuchMethodException.
     */
    class Factory(
        val userID: Int,
        val username: String,
        val isVerified: Boolean
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass
                    .getConstructor(Int::class.java, String::class.java, Boolean::class.java)
                    .newInstance(userID, username, isVerified)
        }
    }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var beta: UserBeta? = null
        private set

    fun load() {
        // Any state but INITIAL returns, including FAILED and UNAUTHORIZED, so this method never
        // retries.
        if (_state.value != State.INITIAL) {
            return
        }

        // Setting value must happen on the main thread, so load has to be called from it.
        _state.value = State.LOADING

        Thread(Runnable {
            AllServices.readUserBeta(userID, object : ReadUserBetaCallbacks {
                override fun onReadUserBetaSuccess(beta: UserBeta) {
                    // The post moves the writes onto the main thread, where LiveData.value may be
                    // set. beta is assigned before the state changes, so an observer reacting to
                    // LOADED already sees it.
                    Handler(Looper.getMainLooper()).post {
                        this@UserBetaViewModel.beta = beta
                        _state.value = State.LOADED
                    }
                }

                override fun onReadUserBetaUnauthorized() {
                    Handler(Looper.getMainLooper()).post {
                        // Clearing beta keeps it null in every state other than LOADED.
                        beta = null
                        _state.value = State.UNAUTHORIZED
                    }
                }

                override fun onReadUserBetaException() {
                    Handler(Looper.getMainLooper()).post {
                        beta = null
                        _state.value = State.FAILED
                    }
                }
            })
        }).start()
    }
}
