/*
 * A serializable logbook ascent whose climbedAt text holds a date, a space and a time.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Ascent(
    val uuid: String,
    val wallUUID: String?,
    val climbUUID: String,
    val angle: Int,
    val isMirror: Boolean,
    val userId: Int,
    val attemptId: Int,
    val quality: Int,
    val difficulty: Int,
    val isBenchmark: Boolean,
    val comment: String,
    val climbedAt: String,
    val createdAt: String?,
    val rejectionReasonCode: Int?
) : LogbookEntry, Serializable {

    /**
     * Keeps the text before the first space; if there is no space, the whole string is returned.
     */
    val climbedOn: String
        get() = climbedAt.split(" ")[0]

}
