/*
 * Defines the settings screen's view model: after init with a user id, it exposes the session,
 * sign-out progress and an unexpected-error message as observable streams, plus auto-connect,
 * disconnect-interval and colour-blind settings and sign-out.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.model.Session

interface SettingsViewModel {
    fun init(userId: Int)

    fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>)
    fun observeIsSigningOut(owner: LifecycleOwner, observer: Observer<Boolean>)
    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)

    var autoDisconnectInterval: Int?
    var isAutoConnect: Boolean
    var colorBlind : Boolean

    fun signOut()
    fun clearUnexpectedErrorMessage()
}
