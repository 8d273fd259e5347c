package com.galvira.auroraboard.controller

/**
 * These are view-type codes for list holders, and the two values must stay different.
 */
internal const val HOLDER_FOOTER = 0

internal const val HOLDER_LEADERBOARD_SCORE = 1

internal const val MENU_INFO = 1
