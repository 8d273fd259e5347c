/*
 * Outcome hooks for sign-in: a Session on success, field validation errors, a too-many-requests
 * signal, or plain failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInValidationErrors

internal interface SignInCallbacks {
    fun onSignInSuccess(session: Session)
    fun onSignInFailure()
    fun onSignInValidationErrors(errors: SignInValidationErrors)
    fun onSignInTooManyRequests()
}
