/*
 * Loads the walls offered for a climb and tracks progress as INITIAL, then LOADING, then LOADED.
 * load fetches on a background thread and then, on the main looper, assigns walls before setting
 * state to LOADED. Observers reacting to LOADED therefore always find the list filled. Factory
 * passes the climb UUID into the constructor.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

internal class ReconfigureWallViewModel(
    val climbUUID: String,
): ViewModel() {

    val state = MutableLiveData<State>(State.INITIAL)

    var walls: List<Wall> = emptyList()
        private set

    fun load() {
        // Only the first call fetches; later calls during or after loading return at once, since
        // nothing here sets the state back to INITIAL.
        if (state.value != State.INITIAL) return
        state.value = State.LOADING

        Thread {
            val walls = AllServices.giveMeSyntheticWallsToDisplay(climbUUID)
            // Both walls and state are written only on the main thread, as setValue requires.
            Handler(Looper.getMainLooper()).post { // Background thread done. Back to main.
                this.walls = walls
                state.value = State.LOADED
            }
        }.start()
    }

    fun cacheRecentlyUsedWall(wall: Wall) {
        AllServices.cacheRecentlyUsedWall(wall)
    }

    class Factory(
        val climbUUID: String,
    ): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs a public constructor taking a single String; for any other class
            // getConstructor throws NoSuchMethodException.
            val constructor = modelClass.getConstructor(String::class.java)
            return constructor.newInstance(climbUUID)
        }
    }

    enum class State {
        INITIAL, LOADING, LOADED;
    }

}
