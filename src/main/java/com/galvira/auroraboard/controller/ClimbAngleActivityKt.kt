@file:JvmName("ClimbAngleActivityKt")

package com.galvira.auroraboard.controller

internal const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"
internal const val EXTRA_IS_ADJUSTABLE = "com.galvira.kilterboard.isAdjustable"
/**
 * View-type ids; each needs a branch in the adapter's type switches.
 */
internal const val HOLDER_ANGLE_ESTABLISHED = 1
internal const val HOLDER_ANGLE_PROJECT = 2
internal const val HOLDER_ANGLE_DRAFT = 3
