/*
 * Holds the wall summaries shown by WallsFragment and a LiveData state that moves from INITIAL to
 * LOADING to LOADED. load runs only from INITIAL, reload rebuilds the whole list on a background
 * thread, and delete removes one wall on another thread. Both jobs lock the view model, replace
 * wallSummaries as a whole and then post LOADED so observers rebind.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.service.AllServices

internal class WallsViewModel : ViewModel() {

  enum class State {
    INITIAL,
    LOADING,
    LOADED,
  }

  /**
   * Set directly on the calling thread when loading starts, but posted from worker threads when
   * the work finishes.
   */
  private val _state = MutableLiveData(State.INITIAL)
  val state: LiveData<State> = _state

  var wallSummaries = emptyList<WallSummary>()
    private set

  fun load() {
    Log.d("<AuroraBoard>", "<WallsViewModel><load> BEGIN")
    if (_state.value != State.INITIAL) {
      Log.d("<AuroraBoard>", "<WallsViewModel><load> END Not in initial state. Bailing out!")
      return
    }
    Log.d("<AuroraBoard>", "<WallsViewModel><load> Will call reload")
    reload()
    Log.d("<AuroraBoard>", "<WallsViewModel><load> END")
  }

  fun reload() {
    Log.d("<AuroraBoard>", "<WallsViewModel><reload> BEGIN")
    // A second reload while one is running is dropped rather than queued.
    if (_state.value == State.LOADING) {
      Log.d("<AuroraBoard>", "<WallsViewModel><reload> END Already in loading state. Bailing out!")
      return
    }
    _state.value = State.LOADING

    Thread {
          // Inside this lambda, this is the view model, so reload and delete jobs run one at a
          // time.
          synchronized(this) {
          val newWallSummaries = mutableListOf<WallSummary>()
          AllServices.readWalls().forEach { wall ->
            val count: Int = AllServices.readClimbsCount(wall)
            val layout: Layout? = AllServices.readLayout(wall.layoutId)
            // Null when readLayout finds no layout, which the fragment shows as an empty subtitle.
            val layoutName = layout?.name

            val wallSummary = WallSummary(wall, count, layoutName)
            newWallSummaries.add(wallSummary)
          }
          wallSummaries = newWallSummaries
          _state.postValue(State.LOADED)
          }
        }
        .start()
    Log.d("<AuroraBoard>", "<WallsViewModel><reload> END")
  }

  fun delete(wallSummary: WallSummary) {
    val runnable = Runnable {
      synchronized(this) {
      AllServices.localExpungeWall(wallSummary.uuid)
      val newWallSummaries = mutableListOf<WallSummary>()
      // Keeps the order and drops every entry with the deleted uuid; for example, walls A, B, C
      // minus B gives A, C.
      wallSummaries.forEach { ws -> if (ws.uuid != wallSummary.uuid) newWallSummaries.add(ws) }
      wallSummaries = newWallSummaries
      // Posting LOADED without a LOADING step keeps the spinner hidden while deleting.
      _state.postValue(State.LOADED)
      }
    }
    Thread(runnable).start()
  }

  /** Defines a simple factory for the WallsViewModel. */
  class Factory : ViewModelProvider.Factory {
    /**
     * Builds the requested class through its public no-argument constructor by reflection.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor().newInstance()
  }
}
