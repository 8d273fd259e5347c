/*
 * Holds a tag's entity UUID, user id, name and whether it is listed.
 */
package com.galvira.auroraboard.model

class Tag(
    val entityUUID: String,
    val userID: Int,
    val name: String,
    val isListed: Boolean,
)
