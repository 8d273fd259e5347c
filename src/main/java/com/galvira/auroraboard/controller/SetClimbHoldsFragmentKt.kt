@file:JvmName("SetClimbHoldsFragmentKt")

package com.galvira.auroraboard.controller

/**
 * Request codes for activity results. They must stay distinct from one another.
 */
internal const val REQUEST_ENABLE_BLUETOOTH = 3
internal const val REQUEST_LED_CONNECT = 4
internal const val REQUEST_SET_CLIMB_DETAILS = 5
