/*
 * Holds a climb's uuid and name as read for beta listings.
 */
package com.galvira.auroraboard.model

class BetaClimb (val uuid: String, val name: String)
