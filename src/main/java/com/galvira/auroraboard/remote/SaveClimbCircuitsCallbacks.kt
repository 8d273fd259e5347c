/*
 * Callback pair reporting success or failure of a save-climb-circuits request.
 */
package com.galvira.auroraboard.remote

interface SaveClimbCircuitsCallbacks {
    fun onSaveClimbCircuitsSuccess()
    fun onSaveClimbCircuitsFailure()
}
