package com.galvira.auroraboard.viewmodel

import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices

/**
 * Holds a paged, filtered list of one wall's climb summaries and the selected climb within it.
 */
class WallClimbsViewModel(val wall: Wall) : ViewModel(), Climb2ViewModel {

    override var selectedClimbUUID: String? = null
        private set

    // Keeping track of this is necessary to avoid multiple consecutive calls to loadMore, with 
    // the second call loading the same records as the first one.
    enum class State {
        INITIAL,

        LOADING,

        /**
         * Climbs have been loaded, but maybe we haven't loaded *all* climbs. So more climbs may 
         * be loaded later on.
         */
        LOADED,

        /**
         * There are no more climbs to load.
         */
        FULLY_LOADED,
    }

    override fun getWall2(climb: Climb): Wall = wall

    var state = State.INITIAL
        private set

    private val _climbSummaries: MutableList<ClimbSummary> by lazy {
        mutableListOf<ClimbSummary>()
    }
    val climbSummaries: List<ClimbSummary>
        get() = _climbSummaries
    /**
     * Holds the uuids of _climbSummaries for quick membership checks. Every add, remove and clear
     * must update both collections together.
     */
    private val _climbUUIDs: MutableSet<String> by lazy {
        mutableSetOf<String>()
    }
    /**
     * Uuids appended by addNewlySetClimb that no loaded page has returned yet.
     */
    private val _newlySetUUIDs: MutableSet<String> = mutableSetOf()

    fun loadMore() {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> BEGIN")

        // Guards against a second call loading the same offset again while a page is still being
        // read.
        if (state == State.LOADING) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END Already loading. Bailing out.")
            return
        }
        if (state == State.FULLY_LOADED) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END Already fully loaded. Bailing out.")
            return
        }

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> View model will load more.")
        state = State.LOADING

        // The filter is read again for every page. clearCache resets the offset, so paging under a
        // new filter starts from zero.
        val currentClimbFilter = AllServices.readWallClimbFilter(wall.uuid)

        // Pages hold at most 1000 rows and start at the count already loaded. For example, after
        // two full pages the offset is 2000.
        val loadedClimbs = AllServices.readClimbSummaries(
            wall,
            angle,
            true,

            currentClimbFilter.climbName,
            currentClimbFilter.setterName,
            currentClimbFilter.minDifficulty,
            currentClimbFilter.maxDifficulty,
            currentClimbFilter.includeBoulders,
            currentClimbFilter.includeRoutes,
            currentClimbFilter.includeEstablisheds,
            currentClimbFilter.includeProjects,
            currentClimbFilter.includeDrafts,
            currentClimbFilter.includeClimbedClimbs,
            currentClimbFilter.includeUnclimbedClimbs,
            currentClimbFilter.requireLike,
            currentClimbFilter.includeBlocked,
            currentClimbFilter.requireBetaLinks,
            currentClimbFilter.requireBenchmark,

            currentClimbFilter.anyOfCircuitUUIDs,
            currentClimbFilter.allOfCircuitUUIDs,
            currentClimbFilter.noneOfCircuitUUIDs,

            currentClimbFilter.sort,

            1000,
            _climbSummaries.size - _newlySetUUIDs.size
        )
        val newClimbs = loadedClimbs.filter { !_climbUUIDs.contains(it.uuid) }
        _newlySetUUIDs.removeAll(loadedClimbs.map { it.uuid })
        _climbSummaries.addAll(newClimbs)
        _climbUUIDs.addAll(newClimbs.map { it.uuid })
        // A short page means the end was reached. If the last page is exactly full, state stays
        // LOADED and the next call gets an empty page, which then sets FULLY_LOADED.
        state = if (loadedClimbs.size < 1000) State.FULLY_LOADED else State.LOADED

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><loadMore> END")
    }

    /**
     * Only replaces a summary that is already loaded. If the uuid is unknown or the read returns
     * null, the list is left unchanged.
     */
    override fun reloadClimb(uuid: String) {
        if (!_climbUUIDs.contains(uuid)) {
            return
        }
        val summary = AllServices.readClimbSummary(uuid) ?: return
        val index = getIndexOfClimb(uuid) ?: return
        _climbSummaries[index] = summary
    }

    override fun removeClimb(uuid: String) {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> BEGIN")

        val index = getIndexOfClimb(uuid)
        if (index == null) {
            Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> END Climb not loaded. Bailing out.")
            return
        }

        // Selection moves before removal, while index still points at the climb being removed. It
        // prefers the next climb, then the previous one, and otherwise clears the selection.
        if (index + 1 < climbSummaries.size) {
            selectNextClimb()
        } else if (index - 1 >= 0) {
            selectPreviousClimb()
        } else {
            selectedClimbUUID = null
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, null)
        }

        _climbSummaries.removeAt(index)
        // Keeps the uuid set in step with the list.
        _climbUUIDs -= uuid
        _newlySetUUIDs -= uuid

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><removeClimb> END")
    }

    fun clearCache() {
        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> BEGIN")

        // Going back to INITIAL lets loadMore start again at offset 0. The saved last-viewed uuid
        // is kept.
        state = State.INITIAL
        _climbSummaries.clear()
        _climbUUIDs.clear()
        _newlySetUUIDs.clear()
        selectedClimbUUID = null

        Log.d("<AuroraBoard>", "<WallClimbsViewModel><clearCache> END")
    }

    /**
     * Returns climbSummaries.indexOfFirst { climbId == it.uuid }.
     *
     * The function returns null if the climb summary with the specified id hasn't been loaded, 
     * even if it exists in the repository.
     */
    private fun getIndexOfClimb(climbId: String): Int? {
        val index = climbSummaries.indexOfFirst { climbId == it.uuid }
        return if (index < 0) null else index
    }

    fun containsClimb(uuid: String): Boolean {
        return _climbUUIDs.contains(uuid)
    }

    /**
     * Returns the UUID of the climb last viewed on this wall, as saved by the services. That 
     * climb might not be loaded in this view model.
     */
    fun getLastViewedClimbUUID(): String? {
        return AllServices.readLastViewedWallClimbUUID(wall.uuid)
    }

    /**
     * Returns the index of the current climb on this.climbs, or null when the current climb id 
     * is not loaded in this.climbs or there are no climbs.
     */
    fun getIndexOfLastViewedClimb(): Int? {
        // Returns null both when nothing was saved and when the saved climb is not among the
        // loaded summaries.
        getLastViewedClimbUUID()?.also {
            getIndexOfClimb(it)?.also { index ->
                return index
            }
        }
        return null
    }

    fun getLastViewedClimbSummary(): ClimbSummary? {
        getLastViewedClimbUUID()?.also {
            getIndexOfClimb(it)?.also { index ->
                return climbSummaries[index]
            }
        }
        return null
    }

    /**
     * @return  false: Could not change current climb because there were no climbs, or because the 
     *          repo had a current climb id but there was no such climb in climbSummaries.
     *          true: Climb changed.
     */
    private fun changeCurrentClimb(delta: Int): Boolean {
        // The move is relative to the saved last-viewed climb, not selectedClimbUUID. A target
        // outside the list, such as delta -1 at index 0, returns false and changes nothing.
        getIndexOfLastViewedClimb()?.let { index ->
            index + delta
        }?.takeIf { newIndex ->
            newIndex in climbSummaries.indices
        }?.also {
            val uuid = climbSummaries[it].uuid
            selectedClimbUUID = uuid
            // Persisted per wall so the last viewed climb can be restored later.
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, uuid)
            return true
        }
        return false
    }

    override fun selectPreviousClimb(): Boolean {
        return changeCurrentClimb(-1)
    }

    override fun selectNextClimb(): Boolean {
        return changeCurrentClimb(1)
    }

    override fun goToClimb(climbUUID: String): Boolean {
        val changed = getIndexOfClimb(climbUUID) != null
        if (changed) {
            selectedClimbUUID = climbUUID
            AllServices.saveLastViewedWallClimbUUID(wall.uuid, climbUUID)
        }
        return changed
    }

    override fun addNewlySetClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> BEGIN")

        if (_climbUUIDs.contains(climbUUID)) {
            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> The climb is already loaded. Reloading.")
            reloadClimb(climbUUID)
            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END")
            return
        }

        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> Loading the climb.")
        val loadedSummary = AllServices.readClimbSummary(climbUUID)
        if (loadedSummary == null) {
            Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END Could not load newly set climb's summary. Bailing out.")
            return
        }
        // Appended at the end whatever the sort order. It does not count toward the next loadMore
        // offset until a page returns it.
        _climbSummaries.add(loadedSummary)
        _climbUUIDs += loadedSummary.uuid
        _newlySetUUIDs += loadedSummary.uuid

        Log.d("<AuroraBoard>", "<setting><WallClimbsViewModel><addNewlySetClimb> END")
    }

    /**
     * Not cached. Every read asks the services, and each write saves a local angle for this wall.
     */
    var angle: Int
        get() = AllServices.readCurrentAngle(wall)
        set(value) {
            AllServices.saveLocalAngle(value, wall.uuid)
        }

    private val tagStuff = TagStuff()

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }

    override fun clearWarning() {
        tagStuff.clearWarning()
    }

    // True when a change was successfully saved.
    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        tagStuff.observeChanged(owner, observer)
    }

    override fun clearChanged() {
        tagStuff.clearChanged()
    }

    override fun canReconfigureWall(): Boolean {
        return false
    }

    override fun canSetClimb(): Boolean {
        return true
    }

    /**
     * Toggles the entity's tag. If active, makes it inactive, and vice versa.
     */
    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }

    private val mirrorStuff = MirrorStuff()

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored

    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }
}
