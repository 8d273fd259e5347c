/*
 * Defines the sign-in screen's view model, set up through init with a LimitedSyncer and a map of
 * string resources. The screen observes the form state, per-field username and password errors, an
 * unexpected-error message and the resulting session. It submits credentials with signIn and
 * dismisses the error with clearUnexpectedErrorMessage.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.LimitedSyncer

import java.util.HashMap

interface SignInViewModel {
    fun init(
        syncer: LimitedSyncer,
        stringResources: HashMap<String, String>
    )

    fun observeState(owner: LifecycleOwner, observer: Observer<SignInState>)
    fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun  observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>)

    fun signIn(
        signInDetails: SignInDetails
    )

    fun clearUnexpectedErrorMessage()
}
