/*
 * Runs a climb delist request on a new background thread and exposes its progress as three
 * LiveData values for an activity to observe. saving is true while the request runs. complete
 * turns true on success. warning carries a message on failure until clearWarning resets it to
 * null.
 */
package com.galvira.auroraboard.controller

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.galvira.auroraboard.service.AllServices

class DelistClimbViewModel: ViewModel() {
    private var saving = MutableLiveData<Boolean>()
    private var warning = MutableLiveData<String?>()
    private var complete = MutableLiveData<Boolean>()

    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        saving.observe(owner, observer)
    }

    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.postValue(null)
    }

    fun observeComplete(owner: LifecycleOwner, observer: Observer<Boolean>) {
        complete.observe(owner, observer)
    }

    fun delistClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> BEGIN")
        // Set directly rather than posted, so this must be called on the main thread; observers
        // see true before the thread starts.
        saving.value = true

        val runnable = Runnable {
            try {

                Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> Will call service to delist climb.")
                // Blocking call, kept off the main thread by the Thread started below; a false
                // result and a thrown exception both end with the same warning.
                val success = AllServices.delistClimb(climbUUID)

                saving.postValue(false)

                when (success) {
                    true -> complete.postValue(true)
                    else -> warning.postValue("Could not save changes. Check your Internet connection.")
                }

            } catch (error: Exception) {
                saving.postValue(false)
                warning.postValue("Could not save changes. Check your Internet connection.")
            }

        }

        Thread(runnable).start()
        Log.d("<AuroraBoard>", "<DelistClimbViewModel><delistClimb> END")
    }

}
