package com.galvira.auroraboard.viewmodel

import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galvira.auroraboard.service.AllServices

internal class TagStuff {
    private var warning = MutableLiveData<String?>()
    fun observeWarning(owner: LifecycleOwner, observer: Observer<String?>) {
        warning.observe(owner, observer)
    }

    fun clearWarning() {
        warning.postValue(null)
    }

    // True when a change was successfully saved.
    private var changed = MutableLiveData<Boolean>()
    fun observeChanged(owner: LifecycleOwner, observer: Observer<Boolean>) {
        changed.observe(owner, observer)
    }

    fun clearChanged() {
        changed.postValue(false)
    }

    /**
     * Toggles the entity's tag. If active, makes it inactive, and vice versa.
     */
    fun toggleTag(entityUUID: String, name: String) {
        // The tag state is read and saved together on the worker, one toggle at a time, so each
        // toggle negates the state left by the one before it.
        // Both signals are reset first, so observers never see an old warning or an old success
        // while this save runs.
        warning.postValue(null)
        changed.postValue(false)
        Thread {
            try {
                synchronized(this) {
                    val isTagged = AllServices.readEntityHasTagWithName(entityUUID, name)
                    val shouldBeTagged = !isTagged
                    Log.d("<AuroraBoard>", "<WallClimbsViewModel><toggleTag> Will call service to saveTag.")
                    check(AllServices.saveTag(entityUUID, name, shouldBeTagged))
                }
                changed.postValue(true)
            } catch (ex: Exception) {
                // Any failure from saveTag ends up here. changed stays false.
                warning.postValue("Could not save changes. Check your Internet connection.")
            }
        }.start()
    }
}
