/*
 * Fetches one workout for a wall and template, flattens it into table rows and tracks which of its
 * climbs is selected for a climb viewer. load clears the old data, marks LOADING and calls
 * AllServices.readWorkout on a worker thread; onReadWorkoutSuccess builds the rows on the calling
 * thread, then posts one block that publishes climbs, rows, params and LOADED together on the main
 * thread. Selection is an index into climbs that each load resets to null, and the navigation
 * methods move it only within the list. Tagging and mirroring are forwarded to helper objects.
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
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.Workout
import com.galvira.auroraboard.model.WorkoutClimb
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.remote.ReadWorkoutCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.viewmodel.Climb2ViewModel
import com.galvira.auroraboard.viewmodel.MirrorStuff
import com.galvira.auroraboard.viewmodel.TagStuff

class WorkoutViewModel(
    val wall: Wall,
    val template: WorkoutTemplate
): ViewModel(), ReadWorkoutCallbacks, Climb2ViewModel {

    enum class State { INITIAL, LOADING, LOADED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Sent with every load and replaced by the params in each successful result, so the next load
     * passes on what the last read returned.
     */
    var params = mapOf<String, Any>()

    var climbs = listOf<WorkoutClimb>()
        private set

    var tableItems = listOf<WorkoutTableItem>()
        private set

    /**
     * Built once on first access; if two grades share a difficulty value, the later one in the
     * list replaces the earlier.
     */
    val gradeLookup: Map<Int, DifficultyGrade> by lazy {
        val result = mutableMapOf<Int, DifficultyGrade>()
        for (grade in AllServices.readDifficultyGrades()) {
            result[grade.difficulty] = grade
        }
        result
    }

    fun clearError() { this._state.value = State.LOADED }

    fun load(regen: Boolean) {
        if (this._state.value == State.LOADING) { return }
        // Old climbs, rows and selection are cleared before LOADING is set, so nothing stale is
        // shown while the new read runs.
        this.climbs = listOf(); this.tableItems = listOf()
        this.selectedIndex = null; this._state.value = State.LOADING
        // Results arrive through the callbacks below and are applied on the main thread.
        Thread { AllServices.readWorkout(this.wall, this.template.name, this.params, regen, this) }.start()
    }

    override fun onReadWorkoutSuccess(workout: Workout) {
        // Example: climbs whose sections are A, A, B give rows Summary, Section A, Climb 0, Climb
        // 1, Section B, Climb 2.
        val tableItems = mutableListOf<WorkoutTableItem>()
        tableItems.add(WorkoutTableSummary())

        var section: String? = null
        for ((i, climb) in workout.climbs.withIndex()) {
            // section starts as null, so leading climbs with a null section get no header; a
            // section that comes back after a different one gets a second header.
            if (climb.section != section) {
                section = climb.section; tableItems.add(WorkoutSection(section))
            }
            // i is the position in workout.climbs, which becomes climbs, so a row's index can be
            // passed straight to selectIndex.
            tableItems.add(WorkoutTableClimb(climb, i))
        }

        // Everything is assigned in a single posted block, so observers never see rows from one
        // workout next to climbs from another.
        Handler(Looper.getMainLooper()).post {
            this.climbs = workout.climbs
            this.tableItems = tableItems
            this.params = workout.params
            _state.value = State.LOADED
        }
    }

    override fun onReadWorkoutFailure() {
        Handler(Looper.getMainLooper()).post { this._state.value = State.FAILED }
    }

    /* Selected Climb */

    private var selectedIndex: Int? = null

    fun selectIndex(index: Int) {
        // Allowed range is 0 to size minus 1; with an empty list every index fails and check
        // throws IllegalStateException.
        check(index in 0..<this.climbs.size) {
            "<WorkoutViewModel><selectIndex> Out-of-bounds index: $index" }
        this.selectedIndex = index
    }

    /* Climb navigation for "Climb2ViewModel". */

    override val selectedClimbUUID: String? get() = this.selectedIndex?.let {
        // The bounds check makes a stale index yield null instead of throwing.
        if (it in 0..<this.climbs.size) { this.climbs[it].uuid } else { null }
    }

    override fun canSetClimb() = false

    override fun canReconfigureWall() = false

    override fun addNewlySetClimb(climbUUID: String) {}

    fun selectFirstClimb() {
        if (this.climbs.isNotEmpty()) { this.selectedIndex = 0 }
    }

    fun selectLastClimb() {
        if (this.climbs.isNotEmpty()) { this.selectedIndex = this.climbs.size - 1 }
    }

    override fun goToClimb(climbUUID: String) = false

    fun isPreviousClimb() = true

    /**
     * Returns false when nothing is selected or the first climb is selected; from index 2 it moves
     * to 1 and returns true.
     */
    override fun selectPreviousClimb() = this.selectedIndex?.let { index ->
        if (index <= 0) { false }
        else { this.selectedIndex = index - 1; true }
    } ?: false

    fun isNextClimb() = true

    /**
     * With three climbs and index 2 selected, 2 + 1 >= 3 so it returns false and the selection
     * stays put.
     */
    override fun selectNextClimb() = this.selectedIndex?.let { index ->
        if (index + 1 >= this.climbs.size) { false }
        else { this.selectedIndex = index + 1; true }
    } ?: false

    override fun getWall2(climb: Climb): Wall { return this.wall }

    override fun reloadClimb(uuid: String) {}

    override fun removeClimb(uuid: String) {}

    /* Tagging, delegated to "TagStuff". */

    private val tagStuff = TagStuff()

    override fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        this.tagStuff.observeWarning(owner, observer)
    }

    override fun clearWarning() { this.tagStuff.clearWarning() }

    override fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        this.tagStuff.observeChanged(owner, observer)
    }

    override fun clearChanged() { this.tagStuff.clearChanged() }

    override fun toggleTag(entityUUID: String, name: String) {
        this.tagStuff.toggleTag(entityUUID, name)
    }

    /* Mirroring, delegated to "MirrorStuff". */

    private val mirrorStuff = MirrorStuff()

    override val mirrored: Boolean get() = this.mirrorStuff.mirrored

    override fun toggleMirrored() { this.mirrorStuff.toggleMirrored() }

    class Factory(
        private val wall: Wall,
        private val template: WorkoutTemplate
    ): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // modelClass must have a public constructor taking a Wall and then a WorkoutTemplate,
            // in that order.
            val constructor = modelClass.getConstructor(Wall::class.java, WorkoutTemplate::class.java)
            return constructor.newInstance(this.wall, this.template)
        }
    }
}
