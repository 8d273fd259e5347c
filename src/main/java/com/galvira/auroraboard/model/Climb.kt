/*
 * Serializable climb record; its frame count alone picks its type, with more than one frame
 * meaning a route and anything else a boulder.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Climb(val uuid: String,
            val layoutId: Int,
            val setterId: Int,
            val setterUsername: String,
            val name: String,
            val description: String,
            val hsm: Int,
            val edgeLeft: Int,
            val edgeRight: Int,
            val edgeBottom: Int,
            val edgeTop: Int,
            val framesCount: Int,
            val framesPace: Int,
            val placements: Set<ClimbPlacement>,
            val isDraft: Boolean,
            val isListed: Boolean,
            val createdAt: String): Serializable {

    /**
     * Example: framesCount 3 gives Route, while 1, 0 or a negative count give Boulder.
     */
    fun getType() : ClimbType {
        if (framesCount > 1) {
            return ClimbType.Route
        } else {
            return ClimbType.Boulder
        }
    }

    fun isRoute() : Boolean {
        return (getType() == ClimbType.Route)
    }

    fun deepLinkURL(host: String) : String {
        return "https://" + host + "/climbs/" + uuid
    }
}
