/*
 * Callback pair reporting success or failure of a save-circuit-climbs request.
 */
package com.galvira.auroraboard.remote

interface SaveCircuitClimbsCallbacks {
    fun onSaveCircuitClimbsSuccess()
    fun onSaveCircuitClimbsFailure()
}
