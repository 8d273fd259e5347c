/*
 * Holds a link for a climb, with an optional thumbnail and a listing flag.
 */
package com.galvira.auroraboard.model

class BetaLink(
    val climbUUID: String,
    val link: String,
    val thumbnail: String?,
    val isListed: Boolean,
    val createdAt: String
)
