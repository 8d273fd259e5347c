/*
 * Reports a climb-info read: a ClimbInfo on success, otherwise unauthorized or exception.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ClimbInfo

interface ReadClimbInfoCallbacks {
    fun onReadClimbInfoSuccess(climbInfo: ClimbInfo)
    fun onReadClimbInfoUnauthorized()
    fun onReadClimbInfoException()
}
