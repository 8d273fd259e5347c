/*
 * Serializable circuit fields that can be compared field by field through equalsTo.
 */
package com.galvira.auroraboard.model

import java.io.Serializable
import java.util.UUID

class CircuitDetails(
    val uuid: String,
    val name: String,
    val description: String,
    val color: String,
    val isPublic: Boolean
) : Serializable {

    /**
     * Defaults to a new dash-free random uuid, empty name and description, color "FF0000" and
     * public.
     */
    constructor() : this(UUID.randomUUID().toString().replace("-", ""),"","", "FF0000", true)

    /**
     * Compares all five fields; equals() stays identity-based, since this is not a data class.
     */
    fun equalsTo(other: CircuitDetails): Boolean {
        return (
            uuid == other.uuid &&
            name == other.name &&
            description == other.description &&
            color == other.color &&
            isPublic == other.isPublic
        )
    }
}
