/*
 * Supplies the fixed set of auto disconnect choices a user can pick from, each pairing a duration
 * in seconds with its display label.
 */
@file:JvmName("HCReadAutoDisconnectIntervalsKt")

package com.galvira.auroraboard.local

import com.galvira.auroraboard.model.AutoDisconnectInterval

/** Get the selectable auto disconnect intervals, in seconds. */
fun hcReadAutoDisconnectIntervals(): List<AutoDisconnectInterval> {
    // Entries are in ascending order: a null duration labelled Off comes first, then 1 up to 600
    // seconds; listOf builds a new read-only list on each call.
    return listOf(
        AutoDisconnectInterval(null, "Off"),
        AutoDisconnectInterval(1, "1 second"),
        AutoDisconnectInterval(5, "5 seconds"),
        AutoDisconnectInterval(10, "10 seconds"),
        AutoDisconnectInterval(20, "20 seconds"),
        AutoDisconnectInterval(30, "30 seconds"),
        AutoDisconnectInterval(45, "45 seconds"),
        AutoDisconnectInterval(60, "1 minute"),
        AutoDisconnectInterval(90, "1.5 minutes"),
        AutoDisconnectInterval(120, "2 minutes"),
        AutoDisconnectInterval(180, "3 minutes"),
        AutoDisconnectInterval(240, "4 minutes"),
        AutoDisconnectInterval(300, "5 minutes"),
        AutoDisconnectInterval(360, "6 minutes"),
        AutoDisconnectInterval(420, "7 minutes"),
        AutoDisconnectInterval(480, "8 minutes"),
        AutoDisconnectInterval(540, "9 minutes"),
        AutoDisconnectInterval(600, "10 minutes"),
    )
}
