@file:JvmName("CircuitClimbActivityKt")

package com.galvira.auroraboard.controller

internal const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

/**
 * Request codes must differ from each other so onActivityResult can tell the results apart.
 */
internal const val REQUEST_EDIT_CIRCUIT = 1

/**
 * Shares the value 1 with REQUEST_EDIT_CIRCUIT, which is fine because menu ids and request codes
 * are separate.
 */
internal const val MENU_SAVE = 1

internal const val REQUEST_DELIST_CIRCUIT = 2
