/*
 * Records when a named table was last synchronized, with no user id attached.
 */
package com.galvira.auroraboard.model

class SharedSync(
    val tableName: String,
    val lastSynchronizedAt: String
)
