package com.galvira.auroraboard.controller

/**
 * File-private, so each fragment file in this package can keep its own holder constants.
 */
private const val HOLDER_PROFILE = 0
