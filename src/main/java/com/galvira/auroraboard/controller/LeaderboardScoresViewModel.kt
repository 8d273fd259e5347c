/*
 * Loads leaderboard scores page by page and exposes the loading progress as LiveData. load()
 * starts a worker thread that calls AllServices.readLeaderboardScores, passing the number of
 * scores already held and this object as the callback target. Both callbacks post their changes to
 * the main looper, so scores, fullyLoaded and _state are only changed on the main thread. Paging
 * stops after an empty page arrives. Factory builds the view model reflectively from the ID and
 * name.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.LeaderboardScore
import com.galvira.auroraboard.remote.ReadLeaderboardScoresCallbacks
import com.galvira.auroraboard.service.AllServices

internal class LeaderboardScoresViewModel(

    val leaderboardID: Int,

    val leaderboardName: String

) : ViewModel(), ReadLeaderboardScoresCallbacks {

    // Variables.

    private var fullyLoaded: Boolean

    /**
     * Only this class writes the state; observers get the read-only state view.
     */
    private val _state: MutableLiveData<State>

    val state: LiveData<State>

    /**
     * Accumulates scores across pages. Its size is what load() passes as the starting count for
     * the next request.
     */
    val scores: MutableList<LeaderboardScore>

    // Constructor.

    init {

        this.fullyLoaded = false

        this._state = MutableLiveData(State.INITIAL)

        this.state = this._state

        this.scores = ArrayList()
    }

    // Functions.

    fun clearFailure() {

        // Sets LOADED whatever the current state is. Scores and fullyLoaded are kept, so a later
        // load() retries from the same count.
        this._state.value = State.LOADED
    }

    fun load() {

        Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><load> BEGIN")

        // Skips the request when every page has arrived or a request is already running. Setting
        // value on LiveData requires the main thread, so load() must be called there.
        if (!this.fullyLoaded && this._state.value != State.LOADING) {

            this._state.value = State.LOADING

            Thread {

                // With 40 scores held, the request passes 40 for the count.
                AllServices.readLeaderboardScores(
                    this.leaderboardID,
                    this.scores.size,
                    this
                )

            }.start()

            Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><load> END")
        }
    }

    // ReadLeaderboardScoresCallbacks.

    override fun onReadLeaderboardScoresSuccess(leaderboardScores: List<LeaderboardScore>) {

        Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><onReadLeaderboardsSuccess> BEGIN")

        // The callback can arrive on the worker thread. Posting to the main looper keeps the
        // LiveData update, and the list the UI reads, on the main thread.
        Handler(Looper.getMainLooper()).post {

            // For example, a page of 20 scores is appended and leaves fullyLoaded false. An empty
            // page sets fullyLoaded to true, and every later load() then does nothing.
            this.scores.addAll(leaderboardScores)

            // An empty page means there is nothing more to load.
            this.fullyLoaded = leaderboardScores.size < 1

            this._state.value = State.LOADED
        }

        Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><onReadLeaderboardsSuccess> END")
    }

    override fun onReadLeaderboardScoresFailure() {

        Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><onReadLeaderboardsFailure> BEGIN")

        Handler(Looper.getMainLooper()).post {

            // Scores and fullyLoaded are left untouched, so retrying after clearFailure resumes
            // from the same count.
            this._state.value = State.FAILED
        }

        Log.d("<AuroraBoard>", "<LeaderboardScoresViewModel><onReadLeaderboardsFailure> END")
    }

    class Factory(

        val leaderboardID: Int,

        val leaderboardName: String

    ) : ViewModelProvider.Factory {

        /**
         * Requires modelClass to have a public constructor taking (int, String), or getConstructor
         * throws NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            return modelClass.getConstructor(
                Int::class.java,
                String::class.java

            ).newInstance(
                this.leaderboardID,
                this.leaderboardName
            )
        }
    }

    /**
     * INITIAL holds until the first load, and LOADING holds while a request runs. LOADED is set
     * after a success or clearFailure, and FAILED after a failed request.
     */
    enum class State {

        INITIAL,

        LOADING,

        LOADED,

        FAILED
    }
}
