/*
 * Callback pair reporting whether a delist circuit request succeeded or failed.
 */
package com.galvira.auroraboard.remote

interface DelistCircuitCallbacks {
    fun onDelistCircuitSuccess()
    fun onDelistCircuitFailure()
}
