/*
 * Receives the beta link whose thumbnail the user clicked.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.BetaLink

interface OnClimbBetaLinkListener {
    fun onThumbnailClicked(betaLink: BetaLink)
}
