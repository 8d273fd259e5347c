/*
 * Reports a read circuit, a not-found result, or a general failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Circuit

interface ReadCircuitCallbacks {
    fun onReadCircuitSuccess(circuit: Circuit)
    fun onReadCircuitNotFound()
    fun onReadCircuitFailure()
}
