/*
 * A circuit search result with its colour, climb count and owning profile.
 */
package com.galvira.auroraboard.model

class ExploreCircuitResult(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val count: Int,
    val createdAt: String?,
    val user: Profile,
) : ExploreResult
