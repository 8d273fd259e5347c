package com.galvira.auroraboard.controller

/**
 * View type codes that tell exhibit rows from the footer row.
 */
private const val HOLDER_EXHIBIT = 1
private const val HOLDER_FOOTER = 0
private const val REQUEST_ANGLE = 0x0
