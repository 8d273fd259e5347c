/*
 * Reports a saved profile, validation errors carried in ProfileValidationErrors, or a general
 * failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ProfileValidationErrors

interface SaveProfileCallbacks {
    fun onSaveProfileSuccess()
    fun onSaveProfileValidationErrors(errors: ProfileValidationErrors)
    fun onSaveProfileFailure()
}
