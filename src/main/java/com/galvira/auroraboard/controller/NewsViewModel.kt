/*
 * Fetches news once per view model on a background thread and reports progress through a LiveData
 * state that moves from INITIAL to LOADING and then to LOADED or FAILED. The fetched news is
 * exposed read-only and is set together with the final state.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.service.AllServices

/**
 * Handles fetching news from the backend and providing it to the view.
 */
internal class NewsViewModel : ViewModel() {

    enum class State {
        INITIAL,
        LOADING,
        LOADED,
        FAILED
    }

    var news: News? = null
        private set

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun load(context: Context) {
        // Only the first call starts a fetch; a FAILED load is never retried by later calls.
        if (_state.value != State.INITIAL) {
            return
        }
        _state.value = State.LOADING
        Thread {
            var news: News? = null
            var state: State
            try {
                news = AllServices.readNews(context)
                // A null result counts as a failure, just like a thrown exception.
                state = if (news != null) State.LOADED else State.FAILED
            } catch (e: Exception) {
                state = State.FAILED
            }

            // Both fields are written in one block on the main thread, so an observer that sees
            // LOADED also sees the news.
            Handler(Looper.getMainLooper()).post {
                this.news = news
                _state.value = state
            }
        }.start()
    }

    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses the requested class's no-argument constructor, which NewsViewModel has.
            return modelClass.getConstructor().newInstance()
        }
    }
}
