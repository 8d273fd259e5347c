/*
 * Loads one user's ascents in the background and turns them into a newest-first logbook list for
 * display. load() starts a worker thread that calls AllServices.readAscents, and both callbacks
 * post back to the main thread. On success, setData filters the ascents by the current range, puts
 * a WorkoutSummary header before each new climbedOn date, and derives the session, ascent and
 * climb counts and the per-difficulty bars. state moves from INITIAL to LOADING to LOADED or
 * FAILED, and changing range rebuilds the list from the kept ascents and re-emits state. Selection
 * tracks one list position plus the climb UUID of the Ascent there, stepping over header rows.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbInfoBar
import com.galvira.auroraboard.model.LogbookEntry
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.remote.ReadAscentsCallbacks
import com.galvira.auroraboard.service.AllServices

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * userID picks whose ascents are read and is compared with the session's user in load; Factory
 * passes it in through reflection.
 */
class LogbookViewModel(
    val userID: Int,
): ViewModel(), Climb2ViewModel, ReadAscentsCallbacks {

    /**
     * These three are never read or written inside this class.
     */
    var username: String? = null
    var isVerified: Boolean = false
    var requiresScrollToLastViewedAscent: Boolean = false

    /**
     * True until the first load starts; after that, load refetches only when the session's user is
     * this model's userID.
     */
    private var requiresDataLoad: Boolean = true
    /**
     * Kept in step with selectedPosition: it is the UUID of the Ascent at that position, or null
     * when nothing is selected or the position holds a header.
     */
    override var selectedClimbUUID: String? = null
        private set
    var selectedPosition: Int? = null
        private set
    /**
     * These counts are null until setData runs, and purgeData sets them back to null after a
     * failed read.
     */
    var sessionCount: Int? = null
        private set
    var ascentCount: Int? = null
        private set
    var climbCount: Int? = null
        private set
    var range: LogbookRange = LogbookRange.ALL
        set(value) {
            // Setting the same range again does nothing; a new range refilters the kept ascents at
            // once, with no fetch.
            if (field != value) {
                field = value
                setData(ascents)
                // Reassigning the same value still makes LiveData notify its active observers,
                // which tells the screen to redraw the rebuilt list without a change of state.
                _state.value = _state.value
            }
        }

    enum class State {
        INITIAL, LOADING, LOADED, FAILED
    }
    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Holds the unfiltered list from the last successful read, so a range change can refilter it
     * without another fetch.
     */
    private var ascents: List<Ascent> = emptyList()
    /**
     * Mixes WorkoutSummary headers and Ascent rows; every position used by entry, select and the
     * step methods indexes into this list.
     */
    private var logbookEntries: List<LogbookEntry> = emptyList()
    /**
     * Holds one bar per difficulty among the filtered ascents, in order of first appearance from
     * newest, each counting the ascents at that difficulty.
     */
    var difficultyBars: List<ClimbInfoBar> = emptyList()
        private set

    private val tagStuff = TagStuff()
    private val mirrorStuff = MirrorStuff()

    fun entriesCount(): Int {
        return logbookEntries.count()
    }

    /**
     * Returns null instead of throwing when the position is out of range.
     */
    fun entry(position: Int): LogbookEntry? {
        if (position >= 0 && position < logbookEntries.count()) {
            return logbookEntries[position]
        } else {
            return null
        }
    }

    /**
     * Clears derived data and selection and resets state to INITIAL; the failure callback then
     * sets FAILED right after.
     */
    private fun purgeData() {
        selectedPosition = null
        selectedClimbUUID = null
        logbookEntries = emptyList()
        sessionCount = null
        ascentCount = null
        climbCount = null
        difficultyBars = emptyList()
        _state.value = State.INITIAL
    }

    private fun setData(ascents: List<Ascent>) {
        this.ascents = ascents

        // Sorts newest first by climbedAt, so headers and the initial selection start from the
        // most recent activity.
        val theAscents = ascents.sortedByDescending { it.climbedAt }

        // The cut-off is a yyyy-MM-dd string one day, week, month or year before now, or null for
        // ALL.
        val startDateString: String? = run {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            calendar.time = Date()

            when (range) {
                LogbookRange.DAY -> {
                    calendar.add(Calendar.DAY_OF_YEAR, -1)
                    dateFormatter.format(calendar.time)
                }
                LogbookRange.WEEK -> {
                    calendar.add(Calendar.DAY_OF_YEAR, -7)
                    dateFormatter.format(calendar.time)
                }
                LogbookRange.MONTH -> {
                    calendar.add(Calendar.MONTH, -1)
                    dateFormatter.format(calendar.time)
                }
                LogbookRange.YEAR -> {
                    calendar.add(Calendar.YEAR, -1)
                    dateFormatter.format(calendar.time)
                }
                (LogbookRange.ALL) -> {
                    null
                }
            }
        }

        val filteredAscents = theAscents.filter {
            // The comparison is lexicographic, which for yyyy-MM-dd strings matches date order.
            // Because it is strict, an ascent on the cut-off date itself is left out.
            startDateString == null || startDateString < it.climbedOn
        }

        val interestingItemList = mutableListOf<LogbookEntry>()
        var mostRecentDate: String? = null
        // TODO: rename session stuff to workout stuff?
        var numberOfSessions = 0

        val infoBarMap = LinkedHashMap<Int, ClimbInfoBar>()
        val climbUUIDs = LinkedHashSet<String>()

        filteredAscents.forEach {
            val climbedOn = it.climbedOn

            // A new header starts whenever the date differs from the previous ascent's: dates A,
            // A, B give [summary A, a1, a2, summary B, b1] and two sessions.
            if (mostRecentDate == null || mostRecentDate != climbedOn) {
                val interestingItemListEntry = WorkoutSummary(climbedOn)
                interestingItemList.add(interestingItemListEntry)
                numberOfSessions++
                mostRecentDate = climbedOn
            }

            interestingItemList.add(it)
            climbUUIDs.add(it.climbUUID)
            // Looks up the bar for this difficulty or creates one at count 0, increments it and
            // stores it back, so the map keeps the order in which difficulties first appear.
            val bar = infoBarMap[it.difficulty] ?: ClimbInfoBar(it.difficulty, 0)
            bar.increment()
            infoBarMap.put(it.difficulty, bar)
        }

        // Picks the first Ascent row, normally index 1 just after the first header; the result is
        // -1 when the filter left nothing.
        val initiallySelectedPosition = interestingItemList.indexOfFirst { listItem ->
            listItem is Ascent
        }

        val initiallySelectedClimbUUID: String? = if (initiallySelectedPosition >= 0) {
            (interestingItemList[initiallySelectedPosition] as Ascent).climbUUID
        } else {
            null
        }

        selectedPosition = if (initiallySelectedPosition >= 0) {
            initiallySelectedPosition
        } else {
            null
        }

        selectedClimbUUID = initiallySelectedClimbUUID

        logbookEntries = interestingItemList

        sessionCount = numberOfSessions

        // ascentCount counts the filtered ascents, while climbCount counts the distinct climb
        // UUIDs among them, so repeats of one climb count once.
        ascentCount = filteredAscents.count()

        climbCount = climbUUIDs.count()

        difficultyBars = infoBarMap.values.toList()
    }

    /**
     * Does nothing when no session can be read. Otherwise the read runs on a new thread and
     * reports back through the ReadAscentsCallbacks methods below, with state at LOADING
     * meanwhile.
     */
    fun load() {
        Log.d("<AuroraBoard>", "<LogbookViewModel><load> BEGIN")
        val session = AllServices.readSession()
        if (session != null) {
            // The first call always loads; later calls reload only when the session belongs to
            // this model's user.
            if (requiresDataLoad || session.userId == userID) {
                Log.d("<AuroraBoard>", "<LogbookViewModel><load> Will reload logbook data.")
                requiresDataLoad = false
                _state.value = State.LOADING
                Thread {
                    AllServices.readAscents(userID, this)
                }.start()
            }
        }
        Log.d("<AuroraBoard>", "<LogbookViewModel><load> END")
    }

    override fun onReadAscentsSuccess(ascents: List<Ascent>) {
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadCircuitSuccess> BEGIN")
        // The callback may arrive off the main thread, and LiveData.setValue must run on the main
        // thread, so the update is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            setData(ascents)
            _state.value = State.LOADED
        }
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadCircuitSuccess> END")
    }

    override fun onReadAscentsFailure() {
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadAscentsFailure> BEGIN")
        Handler(Looper.getMainLooper()).post {
            purgeData()
            _state.value = State.FAILED
        }
        Log.d("<AuroraBoard>", "<LogbookViewModel><onReadAscentsFailure> END")
    }

    /**
     * Walks back past headers to the nearest Ascent. It returns false when nothing is selected or
     * no Ascent lies before the selection, leaving the selection unchanged.
     */
    override fun selectPreviousClimb(): Boolean {
        val currentSelectedPosition = selectedPosition
        if (currentSelectedPosition == null){
            return false
        }
        for (i in currentSelectedPosition - 1 downTo 0) {
            if (logbookEntries[i] is Ascent) {
                select(i)
                return true
            }
        }
        return false
    }

    override fun selectNextClimb(): Boolean {
        val currentSelectedPosition = selectedPosition
        if (currentSelectedPosition == null){
            return false
        }
        // When the last entry is selected the range is empty and false comes back. Headers are
        // stepped over: from [S, a, b, S, c] at index 2, the next selection is index 4.
        for (i in currentSelectedPosition + 1..logbookEntries.count() - 1) {
            if (logbookEntries[i] is Ascent) {
                select(i)
                return true
            }
        }
        return false
    }

    override fun getWall2(climb: Climb): Wall? {
        return AllServices.giveMeWallToDisplay(climb)
    }

    /**
     * Selecting a header sets the position but clears the climb UUID; any out-of-range position
     * clears both.
     */
    fun select(position: Int) {
        if (position >= 0 && position < logbookEntries.count()) {
            val entry = logbookEntries[position]
            selectedPosition = position
            selectedClimbUUID = when (entry) {
                is Ascent -> entry.climbUUID
                else -> null
            }
        } else {
            selectedPosition = null
            selectedClimbUUID = null
        }
    }

    class Factory(val userID: Int): ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs a constructor that takes a single primitive int, which
            // Int::class.java names; any other modelClass makes getConstructor throw
            // NoSuchMethodException.
            return modelClass.getConstructor(Int::class.java).newInstance(userID)
        }
    }

    /**
     * Warning, changed and tag calls pass straight to the TagStuff instance, and mirroring passes
     * to the MirrorStuff instance.
     */
    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        tagStuff.observeWarning(owner, observer)
    }
    override fun clearWarning() {
        tagStuff.clearWarning()
    }

    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>){
        tagStuff.observeChanged(owner, observer)
    }
    override fun clearChanged() {
        tagStuff.clearChanged()
    }

    override fun toggleTag(entityUUID: String, name: String) {
        tagStuff.toggleTag(entityUUID, name)
    }

    override val mirrored: Boolean
        get() = mirrorStuff.mirrored
    override fun toggleMirrored() {
        mirrorStuff.toggleMirrored()
    }

    /**
     * These climb actions do nothing or return false here; canSetClimb reports false while
     * canReconfigureWall reports true.
     */
    override fun goToClimb(climbUUID: String): Boolean {
        return false
    }
    override fun reloadClimb(uuid: String) {
    }
    override fun removeClimb(uuid: String) {
    }
    override fun addNewlySetClimb(climbUUID: String) {
    }
    override fun canSetClimb(): Boolean {
        return false
    }
    override fun canReconfigureWall(): Boolean {
        return true
    }



}
