/*
 * Pairs an ascent's uuid with the numeric code for why it was rejected.
 */
package com.galvira.auroraboard.model

class AscentRejection(
    val uuid: String,
    val rejectionReasonCode: Int
)
