package com.galvira.auroraboard.controller

/**
 * A timer interval the user can pick: its label and its length in seconds.
 */
class IntervalOption(val name: String, val interval: Int)

/**
 * The intervals the start-timer dialog offers, shortest first.
 */
class StartTimerDialogViewModel {
    val options: List<IntervalOption> = listOf(
        IntervalOption("30 seconds", 30),
        IntervalOption("1 minute", 60),
        IntervalOption("2 minutes", 120),
        IntervalOption("3 minutes", 180),
        IntervalOption("4 minutes", 240),
        IntervalOption("5 minutes", 300),
    )
}
