package com.galvira.auroraboard.model

import java.io.Serializable

/**
 * equals and hashCode aren't overridden, so instances compare by identity.
 */
class ClimbPlacement(val climbUUID: String,
                     val placementId: Int,
                     val frame: Int,
                     val roleId: Int) : Serializable {

}
