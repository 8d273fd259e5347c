/*
 * Holds the edit-profile form fields and the save flow. The fields start from reference, and
 * isDirty compares them back against it. save sets SAVING, then calls AllServices.saveProfile on a
 * new thread. The three SaveProfileCallbacks post their changes to the main looper, because
 * LiveData.value may only be set on the main thread. SAVED and FAILED remain until the state is
 * changed again, for example by clearFailed.
 */
package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.AvatarAction
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.ProfileValidationErrors
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.service.AllServices

/**
 * Edits of one profile, seeded from reference. Validation errors from the server return the state
 * to INITIAL with validationErrors filled.
 */
internal class EditProfileViewModel(val reference: Profile) : ViewModel(), SaveProfileCallbacks {

    enum class State { INITIAL, SAVING, SAVED, FAILED }

    private val _state = MutableLiveData(State.INITIAL)
    val state: LiveData<State> = _state

    /**
     * A null name or email is edited as empty text, and isDirty uses the same default, so an
     * untouched null field does not count as a change.
     */
    var name: String = reference.name ?: ""
    var emailAddress: String = reference.emailAddress ?: ""
    /**
     * A null isPublic counts as private.
     */
    private var _isPublic: Boolean = reference.isPublic == true
    var avatarAction: AvatarAction = AvatarDoNotChange()

    var validationErrors = ProfileValidationErrors(emptyList(), emptyList(), emptyList())
        private set

    fun isPublic(): Boolean = _isPublic

    fun setPublic(isPublic: Boolean) {
        _isPublic = isPublic
    }

    fun isDirty(): Boolean =
        name != (reference.name ?: "") ||
        emailAddress != (reference.emailAddress ?: "") ||
        _isPublic != (reference.isPublic == true) ||
        avatarAction !is AvatarDoNotChange

    fun save() {
        // A second save while one is running is ignored.
        if (_state.value == State.SAVING) return
        _state.value = State.SAVING
        // The fields are copied now, so edits made while saving are not sent.
        val details = ProfileDetails(reference.id, avatarAction, name, emailAddress, _isPublic)
        Thread {
            AllServices.saveProfile(details, this)
        }.start()
    }

    fun clearFailed() {
        _state.value = State.INITIAL
    }

    override fun onSaveProfileSuccess() {
        Handler(Looper.getMainLooper()).post {
            validationErrors = ProfileValidationErrors(emptyList(), emptyList(), emptyList())
            _state.value = State.SAVED
        }
    }

    override fun onSaveProfileValidationErrors(errors: ProfileValidationErrors) {
        Handler(Looper.getMainLooper()).post {
            validationErrors = errors
            _state.value = State.INITIAL
        }
    }

    override fun onSaveProfileFailure() {
        Handler(Looper.getMainLooper()).post {
            _state.value = State.FAILED
        }
    }

    class Factory(val profile: Profile) : ViewModelProvider.Factory {
        /**
         * Reflection needs a constructor that takes exactly one Profile; a class without one fails
         * with NoSuchMethodException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(Profile::class.java).newInstance(profile)
    }
}
