/*
 * Outcome hooks for sign-up: a Session on success, field validation errors, a too-many-requests
 * signal, or plain failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpValidationErrors

internal interface SignUpCallbacks {
    fun onSignUpSuccess(session: Session)
    fun onSignUpFailure()
    fun onSignUpValidationErrors(errors: SignUpValidationErrors)
    fun onSignUpTooManyRequests()
}
