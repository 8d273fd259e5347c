package com.galvira.auroraboard.controller

/**
 * Holders
 */
private const val HOLDER_FOOTER = 0
/**
 * View-type ids for feed list rows. The values must stay distinct.
 */
private const val HOLDER_PROFILE = 1
private const val HOLDER_CLIMB = 2
private const val HOLDER_ASCENT = 3
private const val HOLDER_LIKE = 4
