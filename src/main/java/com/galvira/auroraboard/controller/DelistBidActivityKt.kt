package com.galvira.auroraboard.controller

/**
 * Key for the bid UUID in both the start intent and the result intent.
 */
internal const val EXTRA_BID_UUID = "com.galvira.kilterboard.bidUUID"
