/*
 * Pairs a wall uuid with an optional creation time and rejection reason code.
 */
package com.galvira.auroraboard.model

class WallExpungement(
    val wallUUID: String,
    val createdAt: String?,
    val rejectionReasonCode: Int?
)
