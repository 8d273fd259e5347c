/*
 * Holds a wall's editable fields, without uuid, serial number, creation time or rejection code.
 */
package com.galvira.auroraboard.model

class WallDetails(
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val holdSetIds: Set<Int>
)
