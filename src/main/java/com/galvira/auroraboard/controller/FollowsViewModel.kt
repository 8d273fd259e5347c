/*
 * Holds one user's followers or followees, and the State of fetching them, for FollowsFragment.
 * load and refresh call AllServices.readUserFollows on a new thread and pass this ViewModel as the
 * callbacks. Those callbacks post back to the main looper to replace profiles and set State, and
 * the fragment redraws on each State change. saveFollow sends a follow change the same way; a
 * successful result patches or removes one row in place and then sets LOADED.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.service.AllServices

internal class FollowsViewModel(
    val type: FollowsType, val userID: Int,
    val username: String, val isVerified: Boolean
) : ViewModel(), ReadUserFollowsCallbacks, SaveFollowCallbacks {
    enum class State { INITIAL, LOADING, REFRESHING, LOADED, FAILED }



    class Factory(
        val type: FollowsType, val userID: Int,
        val username: String, val isVerified: Boolean
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Int::class.java and Boolean::class.java are the primitive int and boolean classes,
            // which match the non-null constructor parameters. A ViewModel class without that
            // constructor makes getConstructor throw.
            return modelClass.getConstructor(FollowsType::class.java, Int::class.java, String::class.java, Boolean::class.java).newInstance(type, userID, username, isVerified)
        }
    }



    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state
    /**
     * Replaced wholesale by a load result and edited in place by save results, each time inside
     * main-looper posts; the adapter reads it by position.
     */
    var profiles = mutableListOf<Profile>()
        private set



    fun clearError() {
        // Leaves FAILED once the error dialog has been shown; setting LOADED also triggers the
        // fragment's redraw.
        _state.value = State.LOADED
    }

    private fun loadHelper(state: State) {
        // A load already in progress is not started again
        val state0: State? = _state.value
        if ((state0 == State.LOADING) || (state0 == State.REFRESHING)) {
            return
        }

        // Set on the caller's thread before the worker starts, so a second call right after sees
        // LOADING or REFRESHING and returns. setValue must be called on the main thread.
        this._state.value = state
        val typeString = when (this.type) {
            FollowsType.FOLLOWERS -> { "followers" }
            FollowsType.FOLLOWEES -> { "followees" }
        }
        // The network call runs off the main thread; its result comes back through
        // onReadUserFollowsSuccess or onReadUserFollowsFailure.
        Thread { AllServices.readUserFollows(this.userID, typeString, this) }.start()
    }
    fun refresh() { this.loadHelper(state = State.REFRESHING) }
    fun load() { this.loadHelper(state = State.LOADING) }



    override fun onReadUserFollowsSuccess(profiles: List<Profile>) {
        val TAG = "<FollowsViewModel><onReadUserFollowsSuccess>"
        Log.d("<AuroraBoard>", "$TAG BEGIN")

        // The callback may run on the worker thread, so the list swap and State change are posted
        // to the main looper, where setValue and the adapter's reads happen. toMutableList copies,
        // so later in-place edits never touch the caller's list.
        Handler(Looper.getMainLooper()).post {
            this.profiles = profiles.toMutableList()
            this._state.value = State.LOADED
        }



        Log.d("<AuroraBoard>", "$TAG END")
    }
    override fun onReadUserFollowsFailure() {
        val TAG = "<FollowsViewModel><onReadUserFollowsFailure>"
        Log.d("<AuroraBoard>", "$TAG BEGIN")


        Handler(Looper.getMainLooper()).post {
            // A failure also empties the list, so no stale rows remain under the error dialog.
            this.profiles = mutableListOf()
            this._state.value = State.FAILED
        }

        Log.d("<AuroraBoard>", "$TAG END")
    }



    fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State) {
        // No State change happens here; the row changes only when onSaveFollowSuccess arrives.
        Thread { AllServices.saveFollow(followeeID, followerID, state, this) }.start()
    }
    override fun onSaveFollowSuccess(follow: Follow) {
        Handler(Looper.getMainLooper()).post { this.processSaveFollowSuccess(follow) }
    }
    private fun processSaveFollowSuccess(follow: Follow) {
        val session = AllServices.readSession()
        val userID = session?.userId
        // With no session the result can't be matched to a side of the relation, so it is dropped.
        if (userID == null) { return }

        // Example with signed-in user 7: Follow(followee 7, follower 12, ACCEPTED) marks row 12's
        // followerState ACCEPTED, while DECLINED or BLOCKED drops row 12. Any other state leaves
        // the list as is.
        if (follow.followeeID == userID) {
            val index = this.profiles.indexOfFirst { it.id == follow.followerID }
            // The row may be gone, for example after a refresh replaced the list; the result is
            // then ignored.
            if (index <= -1) { return }

            if (follow.state == Follow.State.ACCEPTED) {
                this.profiles[index] = this.profiles[index].newWithFollowerState(follow.state)
                this._state.value = State.LOADED
            }
            else if ((follow.state == Follow.State.DECLINED) || (follow.state == Follow.State.BLOCKED)) {
                this.profiles.removeAt(index)
                this._state.value = State.LOADED
            }
        } else if (follow.followerID == userID) {
            val index = this.profiles.indexOfFirst { it.id == follow.followeeID }
            if (index <= -1) { return }

            this.profiles[index] = this.profiles[index].newWithFolloweeState(follow.state)
            this._state.value = State.LOADED
        }
    }
    override fun onSaveFollowFailure() {
        Handler(Looper.getMainLooper()).post {}
    }
}
