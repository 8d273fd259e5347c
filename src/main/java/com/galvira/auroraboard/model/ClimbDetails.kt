/*
 * Plain holder for a subset of a climb's fields plus its placements; unlike Climb it has no
 * methods and is not Serializable.
 */
package com.galvira.auroraboard.model

class ClimbDetails(val uuid: String,
            val layoutId: Int,
            val setterId: Int,
            val name: String,
            val description: String,
            val placements: Set<ClimbPlacement>,
            val framesCount: Int,
            val framesPace: Int,
            val isDraft: Boolean) {

}
