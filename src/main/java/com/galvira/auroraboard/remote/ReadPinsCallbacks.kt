/*
 * Receives the result of a gym pin read: a mutable pin list, or a failure without details.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Pin

interface ReadPinsCallbacks {
    fun onReadPinsSuccess(gyms: MutableList<Pin>)
    fun onReadPinsFailure()
}
