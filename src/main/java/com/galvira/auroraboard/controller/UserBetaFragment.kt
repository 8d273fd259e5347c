package com.galvira.auroraboard.controller

/**
 * View type for beta link rows. It is the only type the user beta links adapter creates.
 */
internal const val HOLDER_BETA_LINK = 1
