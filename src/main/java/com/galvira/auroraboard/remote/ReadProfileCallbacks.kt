/*
 * Reports a read profile, a not-found result, or a general failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

interface ReadProfileCallbacks {
    fun onReadProfileSuccess(profile: Profile)
    fun onReadProfileNotFound()
    fun onReadProfileFailure()
}
