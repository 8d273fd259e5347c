package com.galvira.auroraboard.controller

/**
 * Must differ from android.R.id.home, which is handled in the same branch.
 */
internal const val MENU_CLEAR: Int = 1

internal const val EXTRA_TITLE_RES = "com.galvira.kilterboard.titleRes"
/**
 * Used by both the request intent and the result intent.
 */
internal const val EXTRA_SELECTED_CIRCUIT_UUIDS = "com.galvira.kilterboard.selectedUUIDs"
