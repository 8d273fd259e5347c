/*
 * Holds an attempt's id, position and name, with no behaviour.
 */
package com.galvira.auroraboard.model

class Attempt(
    val id: Int,
    val position: Int,
    val name: String
)
