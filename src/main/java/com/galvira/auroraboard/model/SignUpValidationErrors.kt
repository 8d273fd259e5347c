/*
 * Per-field sign-up error lists, adding emailAddress; the no-argument constructor means no errors.
 */
package com.galvira.auroraboard.model

class SignUpValidationErrors(
    val username: List<String>,
    val password: List<String>,
    val emailAddress: List<String>,
    val tou: List<String>,
    val pp: List<String>,
) {
    constructor() : this(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
}
