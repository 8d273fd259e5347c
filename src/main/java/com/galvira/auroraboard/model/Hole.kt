/*
 * A named hole in a product, with an x/y position and an optional mirrored hole.
 */
package com.galvira.auroraboard.model

class Hole(val id: Int, val productId: Int, val name: String,
           val x: Int, val y: Int,
           val mirroredHoleId: Int?, val mirrorGroup: Int)
