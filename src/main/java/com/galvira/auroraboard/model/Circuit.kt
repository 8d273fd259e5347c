/*
 * Holds a circuit's settings, its climbs as uuid-only entries and the owning user's Profile.
 */
package com.galvira.auroraboard.model

class Circuit(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean,
    val isListed: Boolean,
    val createdAt: String,
    val climbs: List<CircuitClimb>,
    val user: Profile
)
