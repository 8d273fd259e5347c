/*
 * Keeps the search state for an explore screen: the query text, an optional type, the latest
 * results and a LiveData load state. Changes to the query or type are debounced through a Handler
 * and then call load. Each load bumps a generation counter and runs AllServices.explore on a new
 * thread. Its callbacks drop replies from replaced loads and hand the rest to onExploreSuccess or
 * onExploreFailure. Those post to the main looper, where the results and the state are updated
 * together.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.service.AllServices

internal class ExploreViewModel : ViewModel(), ExploreCallbacks {

    /**
     * Starts true and is cleared by each load.
     */
    var requiresDataLoad = true

    enum class State { INITIAL, LOADING, LOADED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var query: String = ""
        private set
    var type: String? = null
        private set
    var results: List<ExploreResult> = emptyList()
        private set

    /**
     * The no-argument Handler binds to the looper of the thread that creates the view model, so
     * delayed loads run on that thread.
     */
    private val handler = Handler()
    private var runTask: Runnable? = null
    /**
     * Written by load and read from the worker thread inside the callbacks, so it is volatile so
     * that the worker sees the latest value.
     */
    @Volatile private var loadGeneration = 0

    fun load() {
        Log.d("<AuroraBoard>", "<ExploreViewModel><load> BEGIN")
        requiresDataLoad = false
        results = emptyList()
        _state.value = State.LOADING
        // The service call runs on a worker thread. Results come back through onExploreSuccess or
        // onExploreFailure.
        // A load that a later one has replaced reports nothing.
        val generation = ++loadGeneration
        Thread {
            AllServices.explore(query, type, object : ExploreCallbacks {
                override fun onExploreSuccess(results: List<ExploreResult>) {
                    if (generation == loadGeneration) this@ExploreViewModel.onExploreSuccess(results)
                }

                override fun onExploreFailure() {
                    if (generation == loadGeneration) this@ExploreViewModel.onExploreFailure()
                }
            })
        }.start()
        Log.d("<AuroraBoard>", "<ExploreViewModel><load> END")
    }

    /**
     * Debounces loads. Any pending delayed load is removed before a new one is posted. For
     * example, two query edits 300 ms apart with a 600 ms interval give one load, 600 ms after the
     * second edit.
     */
    private fun scheduleLoad(timeInterval: Long) {

        Log.d("<AuroraBoard>", "<ExploreViewModel><scheduleLoad> BEGIN")
        runTask?.let {
            handler.removeCallbacks(it)
            runTask = null
        }
        // A zero or negative interval loads at once and leaves runTask null.
        if (timeInterval > 0L) {
            runTask = Runnable {
                load()
            }.also {
                handler.postDelayed(it, timeInterval)
            }
        } else {
            load()
        }
        Log.d("<AuroraBoard>", "<ExploreViewModel><scheduleLoad> END")
    }

    /**
     * User changed text of the query.
     * Refresh automatically.
     */
    fun exploreQuery(query: String) {
        Log.d("<AuroraBoard>", "<ExploreViewModel><exploreQuery> BEGIN")
        if (this.query != query) {
            this.query = query
            // Fires only when the text actually changed, so repeating the same query does not
            // reload.
            scheduleLoad(600L)
        }
        Log.d("<AuroraBoard>", "<ExploreViewModel><exploreQuery> END")
    }

    /**
     * User selected another type.
     * Refresh automatically.
     */
    fun exploreType(type: String?) {
        Log.d("<AuroraBoard>", "<ExploreViewModel><exploreType> BEGIN")
        if (this.type != type) {
            this.type = type
            scheduleLoad(200L)
        }
        Log.d("<AuroraBoard>", "<ExploreViewModel><exploreType> END")
    }

    /**
     * Callback.
     */
    override fun onExploreSuccess(results: List<ExploreResult>) {
        Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreSuccess> BEGIN")
        // The LiveData value must be set on the main thread. Setting results and state in one
        // posted task means observers see the new list when the state becomes LOADED.
        Handler(Looper.getMainLooper()).post {
            this.results = results
            _state.value = State.LOADED
        }
        Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreSuccess> END")
    }

    override fun onExploreFailure() {
        Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreFailure> BEGIN")
        Handler(Looper.getMainLooper()).post {
            results = listOf()
            _state.value = State.FAILED
        }
        Log.d("<AuroraBoard>", "<ExploreViewModel><onExploreFailure> END")
    }

    /**
     * Only the pending delayed load is removed. A load already running on its worker thread is not
     * stopped here.
     */
    override fun onCleared() {
        runTask?.let {
            handler.removeCallbacks(it)
            runTask = null
        }
        super.onCleared()
    }

    /**
     * After a failure, results were emptied, so this leaves a LOADED state with an empty list.
     */
    fun clearFailure() {
        _state.value = State.LOADED
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the model through its public no-argument constructor by reflection. A class
            // without one makes getConstructor throw.
            return modelClass.getConstructor().newInstance()
        }
    }
}
