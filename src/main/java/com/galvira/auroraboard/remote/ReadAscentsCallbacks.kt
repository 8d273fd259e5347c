/*
 * Delivers a list of ascents on success, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Ascent

interface ReadAscentsCallbacks {
    fun onReadAscentsSuccess(ascents: List<Ascent>)
    fun onReadAscentsFailure()
}
