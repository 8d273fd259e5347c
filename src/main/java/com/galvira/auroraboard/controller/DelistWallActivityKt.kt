package com.galvira.auroraboard.controller

/**
 * Key for the wall UUID in both the start intent and the result intent.
 */
internal const val EXTRA_WALL_UUID = "com.galvira.kilterboard.wallUUID"
