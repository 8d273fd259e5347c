/*
 * Holds a user's id, the reported link and the report message.
 */
package com.galvira.auroraboard.model

class BetaLinkReport(
    val userID: Int,
    val link: String,
    val message: String
)
