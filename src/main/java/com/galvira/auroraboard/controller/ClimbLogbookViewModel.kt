/*
 * Pages through a climb's logbook on a background thread and publishes events and load state on
 * the main thread. Each request is stored as the awaited parameters. The reply callbacks move to
 * the main looper and drop any reply for other parameters. The first page replaces the list, later
 * pages are appended, and an empty page ends paging.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.service.AllServices

class ClimbLogbookViewModel(
    val climbUUID: String
) : ViewModel(), ReadNotificationsCallbacks {

    class Factory(private val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the view model by reflection through its single-String constructor and passes
            // in the climb UUID.
            return modelClass.getConstructor(String::class.java).newInstance(climbUUID)
        }
    }

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FAILED,
    }

    var fullyLoaded: Boolean = false
        private set

    private var waitingForParameters: NotificationsFilter? = null

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var events: List<FeedEvent> = emptyList()
        private set

    /**
     * Next request: before is the cursor, and it is null for the first page; the type set stays
     * the same across pages.
     */
    var parameters: NotificationsFilter = NotificationsFilter(null, setOf("climb", "ascent", "bid"))
        private set

    fun clearError() {
        _state.value = State.LOADED
    }

    private fun loadHelper(parameters: NotificationsFilter, newState: State) {
        // Only one request runs at a time, so a call during LOADING is dropped, not queued.
        if (_state.value == State.LOADING) {
            return
        }

        _state.value = newState
        waitingForParameters = parameters

        Thread(object : Runnable {
            override fun run() {
                AllServices.readClimbLogbook(climbUUID, parameters, this@ClimbLogbookViewModel)
            }
        }).start()
    }

    fun load() {
        if (fullyLoaded) {
            return
        }
        loadHelper(parameters, State.LOADING)
    }

    override fun onReadNotificationsSuccess(
        feedEvents: List<FeedEvent>,
        parameters: NotificationsFilter
    ) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // A reply whose parameters differ from the awaited ones is ignored; a matching
                // reply clears the wait, so a repeated reply is dropped too.
                if (parameters != waitingForParameters) {
                    return
                }
                waitingForParameters = null

                if (parameters.before == null) {
                    events = feedEvents
                } else {
                    events += feedEvents
                }

                // Paging ends only on an empty page, not on a short one.
                fullyLoaded = feedEvents.isEmpty()

                // A page whose last event was created at time T sets before to T for the next
                // call. An empty page leaves before null, but fullyLoaded blocks further loads.
                val lastEvent = feedEvents.lastOrNull()
                this@ClimbLogbookViewModel.parameters = NotificationsFilter(
                    lastEvent?.createdAt, this@ClimbLogbookViewModel.parameters.types
                )

                _state.value = State.LOADED
            }
        })
    }

    override fun onReadNotificationsFailure(parameters: NotificationsFilter) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (parameters != waitingForParameters) {
                    return
                }
                waitingForParameters = null

                _state.value = State.FAILED
            }
        })
    }

}
