/*
 * Holds the state of a climb save so that it survives the activity being recreated. saveClimb sets
 * the saving flag at once, then calls AllServices.saveClimb on a new thread and posts the outcome.
 * Saving goes back to false, then either the saved climb or a warning text is posted. The activity
 * observes all three and calls clearWarning after showing a warning.
 */
package com.galvira.auroraboard.controller

import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.service.AllServices

/**
 * Keep data like climb saved, is saving, and saving errors.
 */
class SetClimbDetailsViewModel : ViewModel() {
    private var saving = MutableLiveData<Boolean>()
    private var climb = MutableLiveData<Climb>()
    /**
     * Nullable so that clearWarning can reset it.
     */
    private var warning = MutableLiveData<String?>()

    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        saving.observe(owner, observer)
    }

    fun observeClimb(owner: LifecycleOwner, observer: Observer<Climb>) {
        climb.observe(owner, observer)
    }

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.postValue(null)
    }

    /**
     * Must be called on the main thread, because setting a LiveData value directly is allowed only
     * there; the worker thread uses postValue instead.
     */
    fun saveClimb(climbDetails: ClimbDetails) {
        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsViewModel><saveClimb> BEGIN")

        // Immediately display the progress bar (that the save is in progress) to the user.
        saving.value = true

        val thread = Thread(Runnable {
            try {
                Log.d("<AuroraBoard>", "<SetClimbDetailsViewModel><saveClimb> Will call service to saveClimb.")
                val savedClimb: Climb? = AllServices.saveClimb(climbDetails)

                saving.postValue(false)

                if (savedClimb != null) {
                    climb.postValue(savedClimb)
                } else {
                    warning.postValue("Could not save changes. Check your Internet connection.")
                }
            } catch (e: Exception) {
                saving.postValue(false)
                warning.postValue("Could not save changes. Check your Internet connection.")
            }
        })
        thread.start()

        Log.d("<AuroraBoard>", "<setting><SetClimbDetailsViewModel><saveClimb> END")
    }
}
