/*
 * Callback pair reporting whether a delist ascent request succeeded or failed.
 */
package com.galvira.auroraboard.remote

interface DelistAscentCallbacks {
    fun onDelistAscentSuccess()
    fun onDelistAscentFailure()
}
