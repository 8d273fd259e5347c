package com.galvira.auroraboard.controller

/**
 * View-type codes for the profile list; each holder kind needs a distinct value.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_LOGBOOK = 1
private const val HOLDER_CIRCUIT = 2
private const val HOLDER_WALL = 3
