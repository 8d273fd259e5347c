/*
 * Lets a delete-user request report success, validation errors or a general failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.DeleteUserValidationErrors

interface DeleteUserCallbacks {
    fun onDeleteUserSuccess()
    fun onDeleteUserValidationErrors(errors: DeleteUserValidationErrors)
    fun onDeleteUserFailure()
}
