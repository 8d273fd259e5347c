/*
 * Drives a paged notification feed: the events list, the filter and a LiveData state. The filter
 * holds a before cursor and a set of types. load, refresh and toggleType all go through
 * loadHelper, which runs AllServices.readFeedEvents on a new thread with this object as the
 * callbacks. The callbacks move to the main looper and ignore replies whose filter differs from
 * the one awaited. They then replace or append events and move the cursor to the oldest returned
 * event.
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

internal class FeedViewModel : ViewModel(), ReadNotificationsCallbacks {

    enum class State { INITIAL, REFRESHING, LOADING, LOADED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    var events: List<FeedEvent> = emptyList()
        private set
    /**
     * Falls back to all four types with no cursor when no filter was saved.
     */
    var parameters: NotificationsFilter = AllServices.readNotificationsFilter()
        ?: NotificationsFilter(null, setOf("user", "climb", "ascent", "like"))
        private set

    /**
     * The filter of the request in flight; a reply carrying any other filter is dropped.
     */
    private var waitingForParameters: NotificationsFilter? = null
    /**
     * Once set, load does nothing until toggleType resets it or a refresh returns a non-empty
     * page.
     */
    var fullyLoaded = false
        private set

    fun clearError() {
        _state.value = State.LOADED
    }

    fun toggleType(type: String) {
        val types = if (parameters.types.contains(type)) {
            parameters.types - type
        } else {
            parameters.types + type
        }
        events = listOf()
        fullyLoaded = false
        // Leaving LOADING here lets loadHelper start the new request even while an old one runs.
        // Replacing waitingForParameters then makes the old reply be ignored.
        _state.value = State.LOADED
        val parameters = NotificationsFilter(null, types)
        AllServices.saveNotificationsFilter(parameters)
        this.parameters = parameters
        loadHelper(parameters, State.LOADING)
    }

    private fun loadHelper(parameters: NotificationsFilter, state: State) {
        val currentState = this._state.value
        // At most one request runs at a time; calls made during LOADING or REFRESHING are dropped.
        if (currentState == State.LOADING || currentState == State.REFRESHING) {
            return
        }
        this._state.value = state
        this.waitingForParameters = parameters
        Thread {
            AllServices.readFeedEvents(parameters, this)
        }.start()
    }

    fun refresh() {
        // A null cursor asks for the newest page, which replaces the list on success.
        loadHelper(NotificationsFilter(null, parameters.types), State.REFRESHING)
    }

    fun load() {
        if (fullyLoaded) {
            return
        }
        loadHelper(parameters, State.LOADING)
    }

    /**
     * Callback.
     */
    override fun onReadNotificationsSuccess(feedEvents: List<FeedEvent>, parameters: NotificationsFilter) {
        // We are not in the main thread.
        Handler(Looper.getMainLooper()).post {

            // @NOTE By the time we get callback, have we changed parameters?
            if (!parameters.equalTo(this.waitingForParameters)) {
                return@post
            }
            this.waitingForParameters = null

            // Save events.
            if (parameters.before == null) {
                this.events = feedEvents
            } else {
                this.events = this.events + feedEvents
            }
            this.fullyLoaded = feedEvents.size < 1

            // Generate new filter.
            val oldest = feedEvents.lastOrNull()
            // The next load asks for events before the last event's createdAt. An empty page sets
            // the cursor to null, but fullyLoaded then blocks load.
            this.parameters = NotificationsFilter(oldest?.createdAt, this.parameters.types)

            this._state.value = State.LOADED
        }
    }

    /**
     * Callback.
     */
    override fun onReadNotificationsFailure(parameters: NotificationsFilter) {
        Handler(Looper.getMainLooper()).post {
            if (!parameters.equalTo(this.waitingForParameters)) {
                return@post
            }
            this.waitingForParameters = null
            // The fragment shows an alert for FAILED and calls clearError to return to LOADED.
            this._state.value = State.FAILED
        }
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor().newInstance()
        }
    }
}
