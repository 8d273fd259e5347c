package com.galvira.auroraboard.model

/**
 * Smallest and largest hole coordinates of a set of placements.
 */
class Edges(
    val minX: Int,
    val maxX: Int,
    val minY: Int,
    val maxY: Int
)
