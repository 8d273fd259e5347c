/*
 * Holds the editable fields of one ascent record and saves them through AllServices, reporting
 * progress as a LiveData of State. Setters change fields freely, but save() needs attemptId,
 * quality and difficulty to be set. It then validates the assembled AscentDetails, sets SAVING and
 * runs the save on a background thread. The service answers through the SaveAscentCallbacks
 * methods, which post SAVED or FAILED to the main thread, and clearFailed puts the state back to
 * INITIAL. The nested Factory builds the model from AscentSeeds.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class CreateAscentViewModel(
    private val uuid: String,
    val climb: Climb,
    var angle: Int,
    private val isMirror: Boolean,
    private val userID: Int,
    attemptId: Int?,
    quality: Int?,
    difficulty: Int?,
    private var isBenchmark: Boolean,
    var comment: String,
    var climbedAt: Date
) : ViewModel(), SaveAscentCallbacks {

    /**
     * These three start from the constructor values and change only through the setter and clear
     * methods below; save() does nothing while any of them is null.
     */
    var attemptId: Int? = attemptId
        private set

    var quality: Int? = quality
        private set

    var difficulty: Int? = difficulty
        private set

    constructor(seeds: AscentSeeds) : this(
        seeds.uuid,
        seeds.climb,
        seeds.angle,
        seeds.isMirror,
        seeds.userID,
        seeds.attemptId,
        seeds.quality,
        seeds.difficulty,
        seeds.isBenchmark,
        seeds.comment,
        seeds.climbedAt,
    )

    enum class State { INITIAL, SAVING, SAVED, FAILED }

    /**
     * Looked up again on every read; it is an empty string when readUser returns null.
     */
    val username: String
        get() = AllServices.readUser(userID)?.username ?: ""

    private val _state = MutableLiveData(State.INITIAL)

    val state: LiveData<State> = _state

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    fun setAttemptId(attemptId: Int) {
        this.attemptId = attemptId
    }

    fun setQuality(quality: Int) {
        this.quality = quality
    }

    fun clearQuality() {
        quality = null
    }

    fun setDifficulty(difficulty: Int) {
        this.difficulty = difficulty
    }

    fun clearDifficulty() {
        difficulty = null
    }

    fun getIsBenchmark(): Boolean = isBenchmark

    fun setIsBenchmark(isBenchmark: Boolean) {
        this.isBenchmark = isBenchmark
    }

    /**
     * Mirrors the null checks in save() but skips validateAscentDetails, so true does not promise
     * that a save will start.
     */
    fun isSaveable(): Boolean {
        return attemptId != null && quality != null && difficulty != null
    }

    fun save() {
        // Stops a second save from running in parallel; SAVED and FAILED do not block a new
        // attempt.
        if (_state.value == State.SAVING) {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Already saving. Bailing out.")
            return
        }

        // Copied into locals so the null checks smart-cast; the backing properties are vars and
        // could change between the check and their use.
        val attemptId = attemptId
        if (attemptId == null) {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Attempt is null. Bailing out.")
            return
        }

        val quality = quality
        if (quality == null) {
            Log.d("<AuroraBoard>", "<CreateAscentViewModel><save> END Quality is null. Bailing out.")
            return
        }

        val difficulty = difficulty
        if (difficulty == null) {
            Log.d(
                "<AuroraBoard>",
                "<CreateAscentViewModel><save> END Difficulty is null. Bailing out."
            )
            return
        }

        val ascentDetails = AscentDetails(
            uuid,
            climb.uuid,
            angle,
            isMirror,
            userID,
            attemptId,
            quality,
            difficulty,
            isBenchmark,
            comment,
            climbedAt,
        )
        // Any validation error sets FAILED without starting a save, and the error list is not
        // kept.
        val errors = AllServices.validateAscentDetails(ascentDetails)
        if (errors.size > 0) {
            _state.value = State.FAILED
            return
        }

        // Set before the thread starts, so any save() call made in the meantime sees SAVING and
        // returns early.
        _state.value = State.SAVING

        Thread {
            AllServices.saveAscent(ascentDetails, this)
        }.start()
    }

    override fun onSaveAscentSuccess(details: AscentDetails) {
        // The callback may run on a worker thread, and MutableLiveData.value may only be set on
        // the main thread, so the update is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            _state.value = State.SAVED
        }
    }

    override fun onSaveAscentFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    /**
     * This factory is necessary because this ViewModel does not have the default
     * constructor.
     */
    class Factory(val seedData: AscentSeeds) : ViewModelProvider.Factory {

        /**
         * Reflection finds the secondary constructor that takes AscentSeeds; a requested class
         * without one makes getConstructor throw NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return modelClass.getConstructor(AscentSeeds::class.java)
                .newInstance(seedData)
        }
    }
}
