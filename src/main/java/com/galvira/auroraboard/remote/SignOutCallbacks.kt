/*
 * Module-internal hooks reporting whether a sign-out succeeded or failed.
 */
package com.galvira.auroraboard.remote

internal interface SignOutCallbacks {
    fun onSignOutSuccess()
    fun onSignOutFailure()
}
