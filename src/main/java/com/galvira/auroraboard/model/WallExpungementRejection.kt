/*
 * Pairs a wall uuid with the reason code for rejecting its expungement.
 */
package com.galvira.auroraboard.model

class WallExpungementRejection(
    val wallUUID: String,
    val rejectionReasonCode: Int,
)
