/*
 * A shape record that pairs a numeric id with a name.
 */
package com.galvira.auroraboard.model

class Shape(
    val id: Int,
    val name: String
)
