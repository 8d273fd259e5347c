/*
 * Copies a Wall's fields into WallDetails, dropping the uuid, serial number, creation time and
 * rejection reason code.
 */
@file:JvmName("WallDetailsKt")

package com.galvira.auroraboard.model

fun createWallDetailsFromWall(wall: Wall): WallDetails {
    return WallDetails(
        wall.userId,
        wall.name,
        wall.productId,
        wall.isAdjustable,
        wall.angle,
        wall.layoutId,
        wall.productSizeId,
        wall.hsm,
        wall.holdSetIds)
}
