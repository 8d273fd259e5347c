/*
 * Holds a setter's username together with their count of climbs.
 */
package com.galvira.auroraboard.model

class Setter(
    val username: String,
    val countOfClimbs: Int
)
