/*
 * Counts the climbs that match a set of filters for a wall and angle on a background thread, and
 * reports progress through a LiveData state. Each load call sets the state to LOADING, stamps a
 * new request key and starts a thread that asks AllServices.readClimbsCount for the number. The
 * result is posted back to the main looper and kept only if its key is still the latest. The count
 * is therefore written before the state turns LOADED, so observers should read count when they see
 * LOADED.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import java.util.UUID

class ClimbCountViewModel: ViewModel() {
    enum class State { INITIAL, LOADING, LOADED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * Key of the most recent load; a finished request whose key differs from this one has been
     * superseded.
     */
    private var requestKey: String? = null
    /**
     * Null until the first accepted result; during a later LOADING it still holds the previous
     * count.
     */
    var count: Int? = null
        private set

    fun load(
        wall: Wall,
        angle: Int,
        listed: Boolean,
        climbName: String?,
        setterName: String?,
        difficultyMin: Int?,
        difficultyMax: Int?,
        includeBoulders: Boolean,
        includeRoutes: Boolean,
        includeEstablisheds: Boolean,
        includeProjects: Boolean,
        includeDrafts: Boolean,
        includeClimbedClimbs: Boolean,
        includeAttemptedClimbs: Boolean,
        includeUnattemptedClimbs: Boolean,
        requireLike: Boolean,
        includeBlocked: Boolean,
        requireBetaLinks: Boolean,
        requireTall: Boolean,
        requireSide: Boolean,
        requireBenchmark: Boolean,
        anyOfCircuitUUIDs: List<String>,
        allOfCircuitUUIDs: List<String>,
        noneOfCircuitUUIDs: List<String>,
        displayBids: Boolean,
    ) {
        Log.d("<AuroraBoard>", "<ClimbCountViewModel><load> BEGIN")

        // Setting value directly rather than posting requires the caller to be on the main thread,
        // so every write of requestKey and the check in the posted block happen on that thread.
        _state.value = State.LOADING

        val requestKey = UUID.randomUUID().toString().replace("-", "")
        this.requestKey = requestKey

        Log.d("<AuroraBoard>", "<ClimbCountViewModel><load> Starting background task.")
        Thread(object: Runnable {
            override fun run() {
                Thread.sleep(10)
                val count = AllServices.readClimbsCount(
                    wall,
                    angle,
                    listed,
                    climbName,
                    setterName,
                    difficultyMin,
                    difficultyMax,
                    includeBoulders,
                    includeRoutes,
                    includeEstablisheds,
                    includeProjects,
                    includeDrafts,
                    includeClimbedClimbs,
                    includeAttemptedClimbs,
                    includeUnattemptedClimbs,
                    requireLike,
                    includeBlocked,
                    requireBetaLinks,
                    requireTall,
                    requireSide,
                    requireBenchmark,
                    anyOfCircuitUUIDs,
                    allOfCircuitUUIDs,
                    noneOfCircuitUUIDs,
                    displayBids,
                )
                // The count is delivered through the main looper because LiveData.value may only
                // be set on the main thread.
                Handler(Looper.getMainLooper()).post {
                    // Results of superseded requests are ignored
                    if (this@ClimbCountViewModel.requestKey == requestKey) {
                        // For example, if load A starts, then load B starts, and A finishes first,
                        // A's key no longer matches, so its count is dropped and the state stays
                        // LOADING until B's result arrives.
                        this@ClimbCountViewModel.count = count
                        _state.value = State.LOADED
                    }
                }
            }
        }).start()
    }

    /**
     * Builds the view model through its public no-argument constructor by reflection; a modelClass
     * without such a constructor makes getConstructor throw.
     */
    class Factory: ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return modelClass.getConstructor().newInstance() as T
        }
    }
}
