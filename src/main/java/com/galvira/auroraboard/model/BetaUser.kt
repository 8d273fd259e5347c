/*
 * Holds a beta user's id, username and verified flag, which defaults to false.
 */
package com.galvira.auroraboard.model

class BetaUser (val id: Int, val username: String, val isVerified: Boolean)
