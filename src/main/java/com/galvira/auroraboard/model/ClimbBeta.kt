/*
 * Pairs one climb with the beta links parsed for it.
 */
package com.galvira.auroraboard.model

class ClimbBeta (val climb: BetaClimb, val links: List<BetaLink>)
