/*
 * Pairs an event uuid with a numeric rejection reason code.
 */
package com.galvira.auroraboard.model

class LocalEventRejection(val uuid: String, val rejectionReasonCode: Int)
