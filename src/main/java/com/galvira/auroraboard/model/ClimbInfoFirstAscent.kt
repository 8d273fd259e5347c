/*
 * Holds the creation time string of a first ascent and the profile that made it.
 */
package com.galvira.auroraboard.model

class ClimbInfoFirstAscent (
    val createdAt: String,
    val user: Profile
)
