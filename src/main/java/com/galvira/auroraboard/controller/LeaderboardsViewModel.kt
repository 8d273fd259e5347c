/*
 * Loads the leaderboard list once, reporting INITIAL, LOADING, LOADED or FAILED through LiveData.
 * load starts a background fetch, and the callbacks post their results to the main thread.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Leaderboard
import com.galvira.auroraboard.remote.ReadLeaderboardsCallbacks
import com.galvira.auroraboard.service.AllServices

class LeaderboardsViewModel : ViewModel(), ReadLeaderboardsCallbacks {

  enum class State {
    INITIAL,
    LOADING,
    LOADED,
    FAILED
  }

  private val _state = MutableLiveData(State.INITIAL)
  val state: LiveData<State> = _state
  /**
   * Replaced only inside blocks posted to the main thread, before the state changes, so observers
   * reading it on a state change see the new list.
   */
  var leaderboards = listOf<Leaderboard>()
    private set

  class Factory : ViewModelProvider.Factory {
    /**
     * Builds the model by reflection through a public no-argument constructor; a class without one
     * makes getConstructor throw.
     */
    override fun <T : ViewModel> create(aClass: Class<T>): T {
      val constructor = aClass.getConstructor()
      return constructor.newInstance()
    }
  }

  /**
   * Only the state changes; after a failure the list stays empty.
   */
  fun clearFailure() {
    _state.value = State.LOADED
  }

  fun load() {
    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><load> BEGIN")

    // Only the first call starts a fetch; calls made while LOADING, LOADED or FAILED return here.
    if (_state.value != State.INITIAL) return

    _state.value = State.LOADING

    // The fetch runs off the main thread; the callbacks may then run on this thread, so each one
    // posts its work to the main looper.
    Thread {
      AllServices.readLeaderboards(this)
    }.start()

    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><load> END")
  }

  override fun onReadLeaderboardsSuccess(leaderboards: List<Leaderboard>) {
    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><onReadLeaderboardsSuccess> BEGIN")
    // LiveData.setValue must be called on the main thread, which is why the assignment is posted
    // instead of made here.
    Handler(Looper.getMainLooper()).post {
      this.leaderboards = leaderboards
      _state.value = State.LOADED
    }
    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><onReadLeaderboardsSuccess> END")
  }

  override fun onReadLeaderboardsFailure() {
    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><onReadLeaderboardsFailure> BEGIN")
    Handler(Looper.getMainLooper()).post {
      leaderboards = listOf()
      _state.value = State.FAILED
    }
    Log.d("<AuroraBoard>", "<LeaderboardsViewModel><onReadLeaderboardsFailure> END")
  }
}
