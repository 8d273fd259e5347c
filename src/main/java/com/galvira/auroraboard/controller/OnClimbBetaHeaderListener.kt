/*
 * Receives clicks on the beta header's launch button with a suggested caption.
 */
package com.galvira.auroraboard.controller

interface OnClimbBetaHeaderListener {
    fun onLaunchInstagramButtonClicked(suggestedCaption: String)
}
