/*
 * Delivers the profiles read for a user, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Profile

interface ReadUserFollowsCallbacks {
    fun onReadUserFollowsSuccess(profiles: List<Profile>)
    fun onReadUserFollowsFailure()
}
