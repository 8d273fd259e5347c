/*
 * Receives the result of an App Check token request: a token or an exception.
 */
package com.galvira.auroraboard

interface AppCheckCallbacks {

    fun onSuccess(appcheckToken: String)

    fun onFailure(e: Exception)
}
