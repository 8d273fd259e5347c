/*
 * Reports a climb-beta read: a ClimbBeta on success, otherwise unauthorized or exception.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ClimbBeta

interface ReadClimbBetaCallbacks {
    fun onReadClimbBetaSuccess(beta: ClimbBeta)
    fun onReadClimbBetaUnauthorized()
    fun onReadClimbBetaException()
}
