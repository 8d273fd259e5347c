/*
 * Mutable holder for a frame: a placement list, placements looked up by an Int key, two frame
 * strings and an angle change.
 */
package com.galvira.auroraboard.model

class Frame {
    var placements: MutableList<ClimbPlacement> = ArrayList()
    var placementIndex: MutableMap<Int, ClimbPlacement> = mutableMapOf()
    var independentFrame: String = ""
    var angleChange: Byte = 0
    var dittoFrame : String? = null
}
