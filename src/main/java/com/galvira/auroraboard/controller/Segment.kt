/*
 * Pairs a display name with an optional type string.
 */
package com.galvira.auroraboard.controller

internal class Segment(
    val displayName: String,
    val type: String?
)
