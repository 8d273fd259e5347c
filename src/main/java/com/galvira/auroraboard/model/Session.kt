/*
 * Pairs a session token with the numeric id of its user.
 */
package com.galvira.auroraboard.model

class Session(
    val token: String,
    val userId: Int
)
