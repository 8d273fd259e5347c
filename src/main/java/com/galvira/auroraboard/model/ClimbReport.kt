/*
 * A user's report message about the climb with the given UUID.
 */
package com.galvira.auroraboard.model

class ClimbReport(
    val userID: Int,
    val climbUUID: String,
    val message: String
)
