/*
 * Pairs a wall uuid with the code giving the reason it was rejected.
 */
package com.galvira.auroraboard.model

class WallRejection(
    val uuid: String,
    val rejectionReasonCode: Int,
)
