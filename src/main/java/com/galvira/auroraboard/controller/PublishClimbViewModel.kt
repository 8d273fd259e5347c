/*
 * Publishes a stored climb: it reads the climb by UUID, copies its fields into a ClimbDetails, and
 * sends it through AllServices.saveClimb on a background thread. Three LiveData streams report to
 * the UI. saving is true while the request runs and false again once it ends, whatever the
 * outcome. climb receives the saved result, and warning receives a user-facing message when the
 * climb is missing or the save fails; clearWarning posts null so a shown message can be dismissed.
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

class PublishClimbViewModel : ViewModel() {

    private var saving = MutableLiveData<Boolean>()
    fun observeSaving(owner: LifecycleOwner, observer: Observer<Boolean>) {
        saving.observe(owner, observer)
    }

    private var climb = MutableLiveData<Climb>()
    fun observeClimb(owner: LifecycleOwner, observer: Observer<Climb>) {
        climb.observe(owner, observer)
    }

    private var warning = MutableLiveData<String?>()
    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }
    fun clearWarning() = warning.postValue(null)

    fun publishClimb(climbUUID: String) {
        Log.d("<AuroraBoard>", "<setting><" +
            "PublishClimbViewModel><" +
            "saveClimb" +
            "> BEGIN")

        // Climb data
        val climb = AllServices.readClimb(climbUUID) ?: run {
            // If no stored climb matches the UUID, nothing is sent and saving is left untouched;
            // only warning changes.
            warning.postValue("Could not find climb.")
            return
        }

        // ClimbDetails representing climb
        val climbDetails = ClimbDetails(
            uuid = climb.uuid,
            layoutId = climb.layoutId,
            setterId = climb.setterId,

            name = climb.name,
            description = climb.description,
            placements = climb.placements,
            framesCount = climb.framesCount,
            framesPace = climb.framesPace,
            false)

        // Set synchronously with setValue, which LiveData allows only on the main thread, so
        // publishClimb must be called from there; the worker below uses postValue instead.
        saving.value = true

        Thread {
            try {
                Log.d("<AuroraBoard>", "<" +
                    "PublishClimbViewModel><" +
                    "publishClimb" +
                    "> Will call service to saveClimb.")

                // Blocking service call on the worker thread; a null return is reported separately
                // from a thrown exception.
                val savedClimb = AllServices.saveClimb(climbDetails)
                // Cleared before the result is posted, so observers see saving end before they
                // receive the climb or the warning.
                saving.postValue(false)

                // The [1] suffix marks a null result and [2] in the catch marks an exception, so
                // the two failures can be told apart from the message alone.
                if (savedClimb!=null) {
                    this.climb.postValue(savedClimb)
                }
                else this.warning.postValue("Could not save changes. Check your Internet connection. [1]")
            }
            catch (exception: Exception) {
                Log.d("<AuroraBoard>", exception.toString())
                // Also reset on failure, so an exception never leaves the saving indicator stuck
                // at true.
                saving.postValue(false)
                this.warning.postValue("Could not save changes. Check your Internet connection. [2]")
            }
        }.start()

        Log.d("<AuroraBoard>", "<setting><" +
            "PublishClimbViewModel><" +
            "saveClimb" +
            "> END")
    }
}
