/*
 * Groups a BetaUser with a list of BetaLink values.
 */
package com.galvira.auroraboard.model

class UserBeta (
    val user: BetaUser,
    val links: List<BetaLink>,
)
