package com.galvira.auroraboard.controller

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.model.DeleteUserValidationErrors
import com.galvira.auroraboard.remote.DeleteUserCallbacks
import com.galvira.auroraboard.service.AllServices

import kotlin.concurrent.thread

// View model corresponding to the delete user fragment.
internal class DeleteUserViewModel(val userID: Int, val username: String) : ViewModel(),
    DeleteUserCallbacks {

    // Possible states of the view model.
    enum class State {
        /**
         * Only DELETING blocks submit(), and only DELETED makes the fragment leave the screen.
         */
        INITIAL, // user can delete account or back out
        DELETING, // the system is processing the user deletion
        DELETED, // the user has been deleted, leave
        INVALID, // validation errors in form, fix
        FAILED // something internal failed, back out but try again later
    }

    // Fields available for clients to query the state.
    var password: String = ""
    var confirm: Boolean = false
    var validationErrors: DeleteUserValidationErrors =
        DeleteUserValidationErrors()
        /**
         * Replaced only by submit() and by the validation callback.
         */
        private set

    // <LiveData> state.
    private val _state: MutableLiveData<State> =
        MutableLiveData<State>(State.INITIAL)
    val state: LiveData<State> = _state

    // Check if the form is filled out and the confirmation box checked.
    fun isFormFilled(): Boolean {
        // Example: password "x" with the switch off gives false, and so does an empty password
        // with the switch on.
        return password.isNotEmpty() && confirm
    }

    // Reset state to avoid triggering failure callback again on activity refresh.
    fun clearFailure() {
        // Only the state is reset. validationErrors keeps the last reported errors.
        _state.value = DeleteUserViewModel.State.INITIAL
    }

    // Initialization the actual user deletion.
    fun submit() {
        Log.d("<AuroraBoard>", "<DeleteUserViewModel><submit> BEGIN")

        // Don't send multiple requests if one is already in process.
        if (state.value == DeleteUserViewModel.State.DELETING) {
            return
        }

        // Reset state, notify registered observers.
        validationErrors = DeleteUserValidationErrors()

        // Set on the main thread before the worker starts, so a second tap sees DELETING and
        // returns.
        _state.value = DeleteUserViewModel.State.DELETING

        // Send request to delete user. Run on a background thread to avoid
        // blocking the main thread.
        thread {
            // The callbacks below may arrive on this worker thread.
            AllServices.deleteUser(userID, password, this)
        }

        Log.d("<AuroraBoard>", "<DeleteUserViewModel><submit> END")
    }

    /*
     * DeleteUserCallbacks interface
     */

    override fun onDeleteUserSuccess() {
        Log.d("<AuroraBoard>", "<DeleteUserViewModel><onDeleteUserSuccess> BEGIN")

        // Run code on the UI thread, since the request is sent from a
        // background thread in submit.
        Handler(Looper.getMainLooper()).post {
            // Delete session locally and update state.
            AllServices.deleteLocalSession()
            // The local session is removed before observers see DELETED, which starts the
            // authentication screen.
            _state.value = DeleteUserViewModel.State.DELETED
        }
    }

    override fun onDeleteUserValidationErrors(errors: DeleteUserValidationErrors) {
        Log.d("<AuroraBoard>", "<DeleteUserViewModel><onDeleteUserValidationErrors> BEGIN")

        // Run code on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // Update state.
            validationErrors = errors
            // Errors are assigned before the state changes, so the observer reads the new errors.
            _state.value = DeleteUserViewModel.State.INVALID
        }
    }

    override fun onDeleteUserFailure() {
        Log.d("<AuroraBoard>", "<DeleteUserViewModel><onDeleteUserFailure> BEGIN")

        // Run code on the UI thread.
        Handler(Looper.getMainLooper()).post {
            // Update state.
            _state.value = DeleteUserViewModel.State.FAILED
        }
    }

    // Factory for creating dependencies. Required when view model has
    // a non-empty constructor.
    class Factory(val userID: Int, val username: String) : ViewModelProvider.Factory {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Int::class.java is the primitive int type, matching the Kotlin Int constructor
            // parameter. Any class other than DeleteUserViewModel fails with
            // NoSuchMethodException.
            return modelClass.getConstructor(Int::class.java, String::class.java).newInstance(userID, username)
        }
    }
}
