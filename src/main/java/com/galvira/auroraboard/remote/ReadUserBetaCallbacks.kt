/*
 * Reports a user-beta read: a UserBeta on success, otherwise unauthorized or exception.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.UserBeta

interface ReadUserBetaCallbacks {
    fun onReadUserBetaSuccess(beta: UserBeta)
    fun onReadUserBetaUnauthorized()
    fun onReadUserBetaException()
}
