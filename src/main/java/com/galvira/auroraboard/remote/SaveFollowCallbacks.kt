/*
 * Delivers the saved Follow on success, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Follow

interface SaveFollowCallbacks {
    fun onSaveFollowSuccess(follow: Follow)
    fun onSaveFollowFailure()
}
