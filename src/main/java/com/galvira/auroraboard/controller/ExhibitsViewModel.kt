/*
 * Holds the paged history of climbs shown on a wall and a cursor that selects one of them. load
 * and refresh start a read on a new thread through AllServices.readExhibits, passing this as the
 * callback; the callbacks hop back to the main looper and accept a result only if its filter
 * equals waitingForParameters. A successful reply either replaces the list, when no before cursor
 * was sent, or appends to it, then moves before to the last exhibit's createdAt for the next page.
 * The Climb2ViewModel members hand tagging and mirroring to helper objects or report that a
 * feature is off.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.MirrorStuff
import com.galvira.auroraboard.viewmodel.TagStuff
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone

/**
 * ExhibitsViewModel
 *
 * Presentation controller for [Wall] climb exhibit history.
 *
 * @param wall the connected [Wall]
 */
internal class ExhibitsViewModel(val wall: Wall)
  : ViewModel()
  , ReadExhibitsCallbacks
  , Climb2ViewModel {

  // Becomes true once a reply holds no exhibits; load then does nothing, while refresh still runs.
  var fullyLoaded: Boolean = false
    private set
  // Filter of the read in flight; replies are compared against it, and it is cleared once a
  // matching reply is handled.
  internal var waitingForParameters: ExhibitsFilter? = null
  // Paging cursor: the createdAt of the last exhibit received, null before the first reply and
  // after an empty one.
  internal var before: String? = null
  // Parses createdAt strings as UTC; it is used inside the callbacks posted to the main looper.
  internal val parser: SimpleDateFormat by lazy {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
      timeZone = TimeZone.getTimeZone("UTC"
    ) }
  }

  val state: LiveData<State>
    get() = _state
  private val _state = MutableLiveData(State.INITIAL)

  var exhibitItems: List<ExhibitItem> = ArrayList()
    private set
  private var selectedIndex: Int? = null
  private val tagStuff = TagStuff()
  private val mirrorStuff = MirrorStuff()

  // Moves to LOADED without reloading, leaving the list and cursor as they are.
  fun clearError(): Unit {

    _state.value = State.LOADED
  }

  // Starts a background read unless one is already in progress.
  private fun loadHelper(parameters: ExhibitsFilter, state: State): Unit {

    val value = _state.value

    if (value == State.LOADING || value == State.REFRESHING)
    {
      return
    }

    _state.value = state
    // Stored before the thread starts, so the filter is already in place when the reply is
    // compared against it.
    waitingForParameters = parameters

    // The thread only issues the request; results arrive through onReadExhibitsSuccess or
    // onReadExhibitsFailure.
    Thread { AllServices.readExhibits(parameters, this) }.start()
  }

  fun refresh(): Unit {

    // A wall without a serial number cannot be queried, so nothing happens.
    val serialNumber = wall.serialNumber ?: return

    // A null before cursor makes the success handler replace the list instead of appending.
    loadHelper(ExhibitsFilter(serialNumber, null, null), State.REFRESHING)
  }

  fun load(): Unit {

    if (fullyLoaded)
    {
      return
    }

    val serialNumber = wall.serialNumber ?: return

      // On the first call before is still null, so the first page also replaces the list.
      loadHelper(ExhibitsFilter(serialNumber, before, null), State.LOADING)
    }

  override fun canSetClimb(): Boolean { return false }

  override fun getWall2(climb: Climb) : Wall { return wall }

  override fun observeWarning(owner: LifecycleOwner, handler: Observer<String?>) { tagStuff.observeWarning(owner, handler) }

  override fun clearWarning() { tagStuff.clearWarning() }

  override fun observeChanged(owner: LifecycleOwner, handler: Observer<Boolean>) { tagStuff.observeChanged(owner, handler) }

  override fun clearChanged() { tagStuff.clearChanged() }

  override fun reloadClimb(uuid: String) {}

  override fun addNewlySetClimb(climbUUID: String) {}

  override fun removeClimb(uuid: String) {}

  override fun toggleTag(entityUUID: String, name: String) { tagStuff.toggleTag(entityUUID, name) }

  override val mirrored: Boolean
    get() = mirrorStuff.mirrored

  override fun toggleMirrored() { mirrorStuff.toggleMirrored() }

  fun isNextClimb(): Boolean { return true }

  fun isPreviousClimb(): Boolean { return true }

  fun selectIndex(index: Int) {

    // Unlike the other selection methods, an invalid index throws instead of being ignored.
    if ((index < 0) || (index >= exhibitItems.size))
    {
      throw IllegalStateException("selectIndex called with out-of-bounds index: ${index}")
    }

    selectedIndex = index
  }

  override val selectedClimbUUID: String? get() {

    val selectedIndex = selectedIndex ?: return null

    // Rechecked because exhibitItems can be replaced by a refresh after the index was chosen.
    if ((selectedIndex < 0) || (selectedIndex >= exhibitItems.size))
    {
      return null
    }

    return exhibitItems[selectedIndex].climbSummary.uuid
  }

  override fun selectPreviousClimb(): Boolean {

    var selectedIndex = selectedIndex ?: return false

    // Only the local copy moves; for example, from index 0 it becomes -1, false is returned and
    // the selection stays at 0.
    if (--selectedIndex < 0)
    {
      return false
    }

    this.selectedIndex = selectedIndex

    return true
  }

  override fun selectNextClimb(): Boolean {

    var selectedIndex = selectedIndex ?: return false

    // With 5 items, index 4 becomes 5, which fails the check and leaves the selection at 4.
    if (++selectedIndex >= exhibitItems.size)
    {
      return false
    }

    this.selectedIndex = selectedIndex

    return true
  }

  fun selectFirstClimb(): Unit {

    if (exhibitItems.isEmpty())
    {
      return
    }

    selectedIndex = 0
  }

  fun selectLastClimb(): Unit {

    val exhibitItemCount = exhibitItems.size

    if (exhibitItemCount <= 0)
    {
      return
    }

    selectedIndex = exhibitItemCount - 1
  }

  override fun goToClimb(climbUUID: String): Boolean { return false }

  override fun canReconfigureWall(): Boolean { return false }

  override fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter): Unit {
    Handler(Looper.getMainLooper()).post {

      // Drops replies whose filter differs from the pending one.
      if (!parameters.equalTo(waitingForParameters))
      {
        return@post
      }

      waitingForParameters = null

      // No cursor means a first page or a refresh, so a new list replaces the old one; otherwise
      // the current list is appended to in place.
      val exhibitItems = if (parameters.before == null)
      {
        mutableListOf<ExhibitItem>()
      }
      else
      {
        this.exhibitItems as MutableList<ExhibitItem>
      }

      // Seeded with the current last item, so a page whose first exhibit repeats that climb adds
      // no duplicate; consecutive exhibits of one climb collapse into one item.
      var previousUUID = exhibitItems.lastOrNull()?.climbSummary?.uuid

      exhibits.forEach { exhibit ->

        if (exhibit.climbUUID == previousUUID)
        {
          return@forEach
        }

        // An exhibit whose climb summary or date cannot be read is skipped, and previousUUID keeps
        // its earlier value.
        val climbSummary = AllServices.readClimbSummary(exhibit.climbUUID) ?: return@forEach

        val date = parser.parse(exhibit.createdAt, ParsePosition(0)) ?: return@forEach

        exhibitItems.add(ExhibitItem(climbSummary, date))

        previousUUID = exhibit.climbUUID
      }

      this.exhibitItems = exhibitItems
      // Only an empty page marks the history complete; a short but non-empty page still allows
      // another load.
      this.fullyLoaded = exhibits.size < 1
      // Taken from the raw exhibits, skipped ones included, so the next page starts after the last
      // exhibit returned.
      this.before = exhibits.lastOrNull()?.createdAt
      this._state.value = State.LOADED
    }
  }

  override fun onReadExhibitsFailure(parameters: ExhibitsFilter): Unit {
    Handler(Looper.getMainLooper()).post {

      if (!parameters.equalTo(waitingForParameters))
      {
        return@post
      }

      waitingForParameters = null

      // The list and cursor stay as they were, so a later load requests the same page again.
      this._state.value = State.FAILED
    }
  }

  class Factory(val wall: Wall) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Reflection needs the model class to have a public constructor taking exactly one Wall.
      return modelClass.getConstructor(Wall::class.java).newInstance(wall)
    }
  }

  enum class State { INITIAL, REFRESHING, LOADING, LOADED, FAILED }

}
