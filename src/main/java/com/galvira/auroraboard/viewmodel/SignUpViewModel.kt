/*
 * Defines the sign-up screen's view model, set up through init with a LimitedSyncer and a map of
 * string resources. The screen observes the form state, separate username, email-address and
 * password errors, an unexpected-error message and the resulting session. It submits the form with
 * signUp and dismisses the error with clearUnexpectedErrorMessage.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.LimitedSyncer

import java.util.HashMap

interface SignUpViewModel {
    fun init(
        syncer: LimitedSyncer,
        stringResources: HashMap<String, String>
    )

    fun observeState(owner: LifecycleOwner, observer: Observer<SignUpState>)
    fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observeEmailAddressErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun  observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)
    fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>)

    fun signUp(
        signUpDetails: SignUpDetails
    )

    fun clearUnexpectedErrorMessage()
}
