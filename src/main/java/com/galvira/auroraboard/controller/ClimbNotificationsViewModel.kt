/*
 * Holds the paged list of events for one climb and fetches further pages on a background thread.
 * Each load sends a filter for the two listed event types and remembers it. The callbacks return
 * to the main thread and drop any reply whose filter is not the one awaited. A reply for a first
 * page replaces the list, and later replies are appended; the cursor then moves to the last
 * event's createdAt, and an empty page marks the list fully loaded. State goes from INITIAL to
 * LOADING to LOADED or FAILED, and clearError turns FAILED back into LOADED.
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

class ClimbNotificationsViewModel(val climbUUID: String) : ViewModel(), ReadNotificationsCallbacks {
    enum class State { INITIAL, LOADING, LOADED, FAILED }

    var fullyLoaded = false
        private set
    /**
     * Filter of the request in flight, or null when none is awaited.
     */
    private var waitingForParameters: NotificationsFilter? = null
    var events: List<FeedEvent> = listOf()
        private set
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Paging cursor: before is null for the first page, then the createdAt of the last event
     * received.
     */
    var parameters = NotificationsFilter(
            null,
            setOf("climb", "ascent")
    )
        private set

    fun clearError() { _state.value = State.LOADED }

    private fun loadHelper(filter: NotificationsFilter, state: State) {
        // A load while another is running is dropped, so at most one request is in flight.
        if (_state.value == State.LOADING) return
        _state.value = state
        waitingForParameters = filter
        // The service call runs off the main thread. Its callbacks post to the main looper before
        // touching state, because LiveData.setValue must run on the main thread.
        Thread {
            AllServices.readClimbNotifications(climbUUID, filter, this)
        }.start()
    }

    fun load() {
        if (fullyLoaded) return
        loadHelper(parameters, State.LOADING)
    }

    override fun onReadNotificationsSuccess(feedEvents: List<FeedEvent>, parameters: NotificationsFilter) {
        Handler(Looper.getMainLooper()).post {
            // Ignore responses to requests that are no longer awaited
            if (parameters != waitingForParameters) return@post
            waitingForParameters = null
            // Example: events are [a, b] and before is b.createdAt. A reply [c, d] gives [a, b, c,
            // d], and the next before becomes d.createdAt.
            events = if (parameters.before == null) feedEvents else events + feedEvents
            // An empty page ends paging. before then resets to null, but load no longer sends
            // requests.
            fullyLoaded = feedEvents.isEmpty()
            val publishedBefore = feedEvents.lastOrNull()?.createdAt
            this.parameters = NotificationsFilter(publishedBefore, this.parameters.types)
            _state.value = State.LOADED
        }
    }

    override fun onReadNotificationsFailure(parameters: NotificationsFilter) {
        Handler(Looper.getMainLooper()).post {
            if (parameters != waitingForParameters) return@post
            waitingForParameters = null
            _state.value = State.FAILED
        }
    }

    /**
     * Passes the climb UUID to the requested class through reflection, so that class needs a
     * public constructor taking one String.
     */
    class Factory(private val climbUUID: String) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(String::class.java)
                    .newInstance(climbUUID)
        }
    }
}
