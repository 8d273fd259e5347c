/*
 * Holds a user's id, username, creation time string and set of permission names.
 */
package com.galvira.auroraboard.model

class User(
    val id: Int,
    val username: String,
    val createdAt: String,
    val permissions: Set<String>
)
