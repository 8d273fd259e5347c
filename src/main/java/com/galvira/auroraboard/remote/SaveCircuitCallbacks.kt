/*
 * Delivers CircuitDetails when saving a circuit succeeds, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.CircuitDetails

interface SaveCircuitCallbacks {
    fun onSaveCircuitSuccess(circuitDetails: CircuitDetails)
    fun onSaveCircuitFailure()
}
