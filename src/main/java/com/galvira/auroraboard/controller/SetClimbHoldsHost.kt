/*
 * Callbacks for going back and for a saved climb, identified by UUID.
 */
package com.galvira.auroraboard.controller

interface SetClimbHoldsHost {
    fun onBackClicked()
    fun onClimbSaved(climbUUID: String)
}
