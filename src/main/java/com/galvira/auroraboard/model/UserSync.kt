/*
 * Records when a named table was last synchronized for one user id.
 */
package com.galvira.auroraboard.model

class UserSync(
    val userId: Int,
    val tableName: String,
    val lastSynchronizedAt: String
)
