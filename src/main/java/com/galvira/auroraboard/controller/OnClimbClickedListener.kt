package com.galvira.auroraboard.controller

/**
 * Interface that a parent fragment must follow, to handle when a climb is clicked from
 * a list of climbs.
 */
interface OnClimbClickedListener {
    /**
     * Only the UUID is passed; resolving the climb is left to the implementer.
     */
    fun onClimbClicked(climbUUID: String)
}
