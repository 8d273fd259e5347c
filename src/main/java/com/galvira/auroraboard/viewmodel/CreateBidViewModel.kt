/*
 * Holds the editable bid form and drives its save. save() builds BidDetails from the current
 * fields, sets state to SAVING and calls AllServices.saveBid on a new thread, with this model as
 * the callback. The callbacks run on that worker thread, so each one posts its state change to the
 * main looper, because LiveData.value may only be set on the main thread. The screen observes
 * state. After FAILED, clearFailed() returns the state to INITIAL so the user can try again.
 */
package com.galvira.auroraboard.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.service.AllServices
import org.json.JSONObject
import java.util.Date

/**
 * The bid form: a climb tried bidCount times at an angle without a send, saved to the server.
 */
class CreateBidViewModel(seeds: BidSeeds) : ViewModel(), SaveBidCallbacks {

    enum class State { INITIAL, SAVING, SAVED, FAILED }

    private val uuid = seeds.uuid
    private val isMirror = seeds.isMirror
    val climb: Climb = seeds.climb
    val userID: Int = seeds.userID
    var angle: Int = seeds.angle
    var bidCount: Int = seeds.bidCount
    var comment: String = seeds.comment
    var climbedAt: Date = seeds.climbedAt

    /**
     * The counts the attempts picker offers.
     */
    val bidCounts: List<Int> = (1..50).toList()

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    fun save() {
        // A second tap while saving does not send the bid twice.
        if (_state.value == State.SAVING) return
        val details = BidDetails(uuid, userID, climb.uuid, angle, isMirror, bidCount, comment, climbedAt)
        _state.value = State.SAVING
        Thread { AllServices.saveBid(details, this) }.start()
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    override fun onSaveBidSuccess(sync2Data: JSONObject) {
        Handler(Looper.getMainLooper()).post { _state.value = State.SAVED }
    }

    /**
     * An unauthorized answer ends in the same FAILED state as an exception, so observers cannot
     * tell the two apart.
     */
    override fun onSaveBidUnauthorized() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    override fun onSaveBidException() {
        Handler(Looper.getMainLooper()).post { _state.value = State.FAILED }
    }

    class Factory(val seeds: BidSeeds) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds the model by reflection through a constructor that takes one BidSeeds, so
            // only view model classes with such a constructor can be created.
            return modelClass.getConstructor(BidSeeds::class.java).newInstance(seeds)
        }
    }
}
