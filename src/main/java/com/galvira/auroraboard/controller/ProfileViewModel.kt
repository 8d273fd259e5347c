/*
 * Holds a profile screen's data and runs two background operations: reading the profile and saving
 * a follow. load and saveFollow each start a plain thread that calls AllServices, passing this
 * object as the callbacks. Each callback posts its work to the main looper, so profile, items,
 * hasLoaded and state change only on the main thread. state also gates the calls: while it is
 * LOADING or SAVING_FOLLOW, new load or saveFollow requests are dropped.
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
import com.galvira.auroraboard.model.ProfileItem
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * Model for a Profile fragment.
 */
internal class ProfileViewModel(profile: Profile) : ViewModel(),
  ReadProfileCallbacks,
  SaveFollowCallbacks {
  internal enum class State {
    INITIAL,
    LOADING,
    LOADED,
    NOT_FOUND,
    LOAD_FAILED,
    SAVING_FOLLOW,
    SAVE_FOLLOW_FAILED,
  }

  /**
   * Creates the model by reflection, looking up a public constructor that takes a single Profile.
   * For a requested class without such a constructor, getConstructor throws NoSuchMethodException.
   */
  internal class Factory(private val profile: Profile) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T = modelClass
      .getConstructor(Profile::class.java)
      .newInstance(this.profile)
  }

  private val _state = MutableLiveData(State.INITIAL)
  val state: LiveData<State> = _state

  var profile: Profile = profile
    private set
  var items: List<ProfileItem> = emptyList()
    private set
  var hasLoaded: Boolean = false
    private set
  var requiresDataLoad: Boolean = true

  /**
   * True once the profile has a non-null isVerified, or once any read has finished, including
   * not-found and failed reads.
   */
  val showAvatar: Boolean get() = this.profile.isVerified != null || this.hasLoaded

  init {
    // Store proxy profile as the value until a real one loads.
    this.items = listOf(this.profile)
  }


  /**
   * Sets LOADED whatever the current state is, so this also dismisses NOT_FOUND and LOAD_FAILED.
   */
  fun clearError() {
    _state.value = State.LOADED
  }

  fun load() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><load> BEGIN")
    // Only one background operation runs at a time; a second request made during one is silently
    // ignored.
    if (_state.value == State.LOADING || _state.value == State.SAVING_FOLLOW) return
    _state.value = State.LOADING
    // The read runs off the main thread; the callbacks below post back before they touch state.
    Thread { AllServices.readProfile(profile.id, this) }.start()
    Log.d("<AuroraBoard>", "<ProfileViewModel><load> END")
  }


  /**
   * Order decides display order. For example, two walls, a logbook and one circuit give five
   * items: the profile, wall, wall, logbook, circuit. Null sections are skipped.
   */
  private fun setData(profile: Profile) {
    // Convert the profile into a list of items.
    this.profile = profile
    val items = ArrayList<ProfileItem>()
    items.add(profile)
    profile.walls?.let { items.addAll(it) }
    profile.logbook?.let { items.add(it) }
    profile.circuits?.let { items.addAll(it) }
    this.items = items
  }

  /**
   * Implementation for ReadProfileCallbacks.onReadProfileSuccess.
   */
  override fun onReadProfileSuccess(profile: Profile) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileSuccess> BEGIN")
    // LiveData.setValue must run on the main thread. hasLoaded is set before LOADED is published,
    // so observers that react to LOADED already see showAvatar as true.
    Handler(Looper.getMainLooper()).post {
      this.hasLoaded = true
      setData(profile)
      _state.setValue(State.LOADED)
    }
  }

  /**
   * Implementation for ReadProfileCallbacks.onReadProfileNotFound.
   */
  override fun onReadProfileNotFound() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileNotFound> BEGIN")
    Handler(Looper.getMainLooper()).post {
      // profile and items are left as they were, still holding the proxy if no earlier read
      // succeeded.
      this.hasLoaded = true
      _state.setValue(State.NOT_FOUND)
    }
  }

  /**
   * Implementation for ReadProfileCallbacks.onReadProfileFailure.
   */
  override fun onReadProfileFailure() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onReadProfileFailure> BEGIN")
    Handler(Looper.getMainLooper()).post {
      this.hasLoaded = true
      _state.setValue(State.LOAD_FAILED)
    }
  }


  fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> BEGIN")
    if (_state.value == State.LOADING || _state.value == State.SAVING_FOLLOW) return
    _state.value = State.SAVING_FOLLOW
    Thread { AllServices.saveFollow(followeeID, followerID, state, this) }.start()
    Log.d("<AuroraBoard>", "<ProfileViewModel><saveFollow> END")
  }

  /**
   * Implementation for SaveFollowCallbacks.onSaveFollowSuccess.
   */
  override fun onSaveFollowSuccess(follow: Follow) {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowSuccess> BEGIN")
    Handler(Looper.getMainLooper()).post {
      // The profile is not re-read. Only the followee state from the returned follow is applied to
      // the current profile, and items are rebuilt from the result.
      setData(this.profile.newWithFolloweeState(follow.state))
      _state.setValue(State.LOADED)
    }
  }

  /**
   * Implementation for SaveFollowCallbacks.onSaveFollowFailure.
   */
  override fun onSaveFollowFailure() {
    Log.d("<AuroraBoard>", "<ProfileViewModel><onSaveFollowFailure> BEGIN")
    Handler(Looper.getMainLooper()).post {
      // profile and items are unchanged, so the previous follow state stays on screen.
      _state.setValue(State.SAVE_FOLLOW_FAILED)
    }
  }
}
